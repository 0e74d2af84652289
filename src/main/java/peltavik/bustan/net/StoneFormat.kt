package peltavik.bustan.net

import java.text.FieldPosition
import java.text.NumberFormat
import java.text.ParsePosition
import java.util.Locale

class StoneFormat : NumberFormat() {

  override fun format(value: Double, buffer: StringBuffer, fieldPosition: FieldPosition): StringBuffer {
    val myValue = Math.round(value * 10) / 10.0 // rounded to the tenth shown, so pounds = 14 cannot occur
    // 27.97 lb becomes 28.0, which gives 2 stones and 0.0 pounds instead of 1 stone and "14.0".
    val stones = (myValue / 14).toInt()
    val pounds = myValue - 14 * stones
    val c = PeltaVikActivity.c
    var format: String? = null
    if (c != null) {
      // Example: 150 lb gives "10" + sts + "10.0".
      format = String.format(Locale.getDefault(), "%d%s%3.1f", stones, c.getString(R.string.sts), pounds)
    }
    return buffer.append(format)
  }

  /**
   * Long values are appended unchanged, with no stone conversion.
   */
  override fun format(value: Long, buffer: StringBuffer, fieldPosition: FieldPosition): StringBuffer {
    return buffer.append(value)
  }

  override fun parse(string: String, position: ParsePosition): Number? {
    return null
  }
}
