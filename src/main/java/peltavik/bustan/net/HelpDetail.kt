/*
 * Shows one help topic: the title and body strings passed as intent extras fill two text views,
 * and the single button closes the screen.
 */
package peltavik.bustan.net

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

class HelpDetail : Activity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set Screen Orientation

        requestedOrientation = if (PeltaVikActivity.size > 0) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.help_detail)
        val button1 = findViewById<Button>(R.id.button1)
        button1.setOnClickListener(this)
        if (intent != null) {
            val extras = intent.extras
            // When the extras or a key are missing the value is null, and the text view is left
            // empty.
            val title = extras?.getString("title")
            val body = extras?.getString("body")
            val title_text = findViewById<TextView>(R.id.textView1)
            title_text.text = title
            val body_text = findViewById<TextView>(R.id.editText1)
            body_text.text =  body
        }
    }

    override fun onClick(v: View) {
        finish()
    }

}
