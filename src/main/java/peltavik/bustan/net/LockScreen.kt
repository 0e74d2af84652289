/*
 * Collects a four-digit PIN through one input field that is emptied after each keystroke and shows
 * its length as asterisks in four display fields. Launched with type 22 it sets a new PIN: a valid
 * four-digit entry reveals a save button, which stores the PIN and returns RESULT_OK. Any other
 * type unlocks: the screen closes once four digits match the stored PIN, and another button opens
 * ForgotPassword. The TextWatcher appends to pinEntry, the delete key trims it, and pinDisplay
 * redraws from it.
 */
package peltavik.bustan.net

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

class LockScreen : Activity(), View.OnClickListener {

    /**
     * Digits typed so far; because the input field is cleared after each one, this string, not the
     * field, holds the PIN.
     */
    var pinEntry : String? = null
    var editText5: EditText? = null
    /**
     * Set to 1 while the watcher clears the field, so the nested change that the clearing triggers
     * does not clear again; afterTextChanged resets it.
     */
    var flag: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pinEntry = ""
        setContentView(R.layout.lock_screen)

        // Without extras no buttons or listeners are set up, and editText5 stays null.
        if (intent.extras != null) {
            val extras = intent.extras
            // getInt returns 0 when the key is absent, which selects unlock mode.
            val type = extras?.getInt("type")
            val resetPIN = findViewById<Button>(R.id.Button01)
            val loginButton = findViewById<Button>(R.id.Button02)
            val forgotPIN = findViewById<Button>(R.id.Button03)
            // The save button stays hidden until a valid four-digit PIN has been typed.
            loginButton.visibility = View.GONE
            if (type != null && type == 22) {
                resetPIN.visibility = View.VISIBLE
                forgotPIN.visibility = View.GONE
            } else {
                resetPIN.visibility = View.GONE
                forgotPIN.visibility = View.VISIBLE
            }
            resetPIN.setOnClickListener(this)
            loginButton.setOnClickListener(this)
            forgotPIN.setOnClickListener(this)
            //Keeps the soft keyboard visible so the PIN can be typed right away.
            this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            //refresh password dots with PIN length as digits are entered
            editText5 = findViewById(R.id.EditText05) as EditText

            editText5!!.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    flag = 0
                }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Appends whatever the field holds, normally the one new character, before the
                    // field is emptied below.
                    pinEntry += editText5!!.text

                    if (flag == 0) {
                        flag = 1
                        editText5!!.setText("")
                    }

                    val settings = PeltaVikActivity.settings
                    pinDisplay()
                    val loginButton = findViewById(R.id.Button02) as Button
                    val forgotPINButton = findViewById(R.id.Button03) as Button
                    if (type != null && type == 22) {
                        if (pinEntry!!.length == 4) {
                            var padded = ""
                            // Round-trips the entry through an Int and left-pads it to four
                            // places: "0042" parses to 42, becomes "000042" and then "0042", which
                            // matches.
                            padded = "0000" + Integer.parseInt(pinEntry)
                            padded = padded.substring(padded.length - 4)
                            if (pinEntry == padded) {
                                loginButton.visibility = View.VISIBLE
                            } else {
                                Toast.makeText(this@LockScreen, getString(R.string.invalid_pin_message), Toast.LENGTH_LONG).show()
                            }
                        } else {
                            loginButton.visibility = View.GONE
                        }
                    } else {
                        forgotPINButton.visibility = View.VISIBLE
                        // The leading "0" makes an empty entry parse as 0; because parsing drops
                        // leading zeros, typing "0042" gives 42 and matches a stored 42.
                        val inputPIN = Integer.parseInt("0" + pinEntry!!)
                        val hasFourDigits = pinEntry!!.length == 4
                        val isCorrectPIN = settings.pIN?.let { inputPIN == it } ?: false
                        if (isCorrectPIN && hasFourDigits) {
                            finish()
                        }
                    }
                    //If more are entered than 4 reset the PIN string to ""
                    if (pinEntry!!.length > 4) pinEntry = ""
                }
            })
        }
    }


    fun pinDisplay() {
        //PIN digit fields
        val pin1 = findViewById(R.id.EditText01) as EditText
        val pin2 = findViewById(R.id.EditText02) as EditText
        val pin3 = findViewById(R.id.EditText03) as EditText
        val pin4 = findViewById(R.id.EditText04) as EditText

        //mask each entered digit
        if (pinEntry!!.length > 0) pin1.setText("*")
        if (pinEntry!!.length > 1) pin2.setText("*")
        if (pinEntry!!.length > 2) pin3.setText("*")
        if (pinEntry!!.length > 3) pin4.setText("*")

        //clear fields beyond the PIN length
        if (pinEntry!!.length < 4) pin4.setText("")
        if (pinEntry!!.length < 3) pin3.setText("")
        if (pinEntry!!.length < 2) pin2.setText("")
        if (pinEntry!!.length < 1) pin1.setText("")
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            //Remove the last digit on delete
            if (event.keyCode == KeyEvent.KEYCODE_DEL) {
                if (pinEntry!!.length > 0) {
                    pinEntry = pinEntry!!.substring(0, pinEntry!!.length - 1)
                }
                // Fewer than four digits can't be saved as a new PIN.
                findViewById<Button>(R.id.Button02).visibility = View.GONE
                pinDisplay()
            }
        }
        // Passing the event on keeps the default key handling after the trim.
        return super.dispatchKeyEvent(event)
    }

    override fun onResume() {
        super.onResume()
        // editText5 is set only when the activity was started with extras.
        if (editText5 != null) {
            editText5!!.requestFocus()
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText5, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onBackPressed() {
        // Back is ignored so the lock screen cannot be skipped.
    }

    override fun onClick(v: View) {
        when (v.id) {

            R.id.Button01 -> {
                // Leaves without saving, and the caller receives RESULT_CANCELED.
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
            }

            R.id.Button02 -> {
                var settings = PeltaVikActivity.settings
                val db = DataBaseHelper.getInstance(this)!!
                // The typed string goes to updateSettings, but settings keeps an Int, so "0042" is
                // held as 42 in memory.
                db.updateSettings("PIN", pinEntry)
                settings.pIN = Integer.parseInt(pinEntry!!)

                intent = Intent()
                setResult(RESULT_OK, intent)
                finish()
            }

            R.id.Button03 -> {
                // Starts ForgotPassword without finishing, so the lock screen stays underneath it.
                intent = Intent(this, ForgotPassword::class.java)
                startActivity(intent)
            }
        }
    }
}
