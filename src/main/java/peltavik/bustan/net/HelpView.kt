/*
 * Help menu fragment that shows an About section and a Help section in one sectioned list, shows
 * the app version, and opens the website from its button. A tap on the list is routed by position:
 * text topics open HelpDetail with the row's text as title and a message string as body. The FAQ
 * row and the site button open WebViewer with url and injection extras, and the rate row shows
 * AppRater's dialog.
 */
package peltavik.bustan.net

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.Locale

class HelpView : Fragment(), View.OnClickListener{

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.help_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Both sections are added to this adapter, and the positions handled in the click listener
        // follow the order in which their items are added.
        val adapter = SeparatedListAdapter( requireActivity())


        // Section headings are uppercased in the device locale.
        var topic = "" ; topic += getString(R.string.about).toUpperCase(Locale.getDefault())
        // This order is tied to positions 1 to 6 in the click listener, so adding or moving an
        // item means renumbering those cases; for example, the disclaimer is fourth here and is
        // handled as position 4.
        var array = arrayOf(getString(R.string.feedback),

                getString(R.string.purpose),
                getString(R.string.features),
                getString(R.string.disclaimer),
                getString(R.string.faq),
                getString(R.string.rate))

        var theAdapter = ArrayAdapter(requireActivity(),R.layout.list_item,array)
        adapter.addSection(topic,theAdapter)


        topic = ""
        topic += getString(R.string.help_topic).toUpperCase(Locale.getDefault())
        // These eight items map to positions 8 to 15; positions 0 and 7 fall to the else branch
        // and do nothing.
        array = arrayOf(getString(R.string.create),
				getString(R.string.update) ,
                getString(R.string.graph) ,
                getString(R.string.select) ,
				getString(R.string.modify_profile),
				getString(R.string.modify_entry),
                getString(R.string.advanced_settings),
                getString(R.string.synchronization) )
										
        theAdapter = ArrayAdapter(requireActivity(),R.layout.list_item,array)
        adapter.addSection(topic,theAdapter)

        val button = requireView().findViewById<Button>(R.id.button1)
        button.setOnClickListener(this)
        // With no transformation method, the label shows exactly as written instead of in the
        // button's default text transformation, such as all caps.
        button.setTransformationMethod(null)

        val version = requireView().findViewById<TextView>(R.id.checkedTextView1)
        // If the package lookup fails, only the stack trace is printed and the label keeps its
        // layout text.
        try {
            val pInfo = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0);
            version.text = getString(R.string.version) + " " + pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // ListView

        val theListView = requireView().findViewById<ListView>(R.id.listView1)
        theListView.adapter = adapter
        theListView.setOnItemClickListener { parent, view, position, id ->
            val title = (view as TextView).text.toString()
            val extras = Bundle()
            extras.putInt("position", position)
            extras.putString("title", title)
            val myIntent = Intent(activity, HelpDetail::class.java)
            when (position) {

                1 -> {
                    extras.putString("body", getString(R.string.feedback_message))
                    myIntent.putExtras(extras)
                    startActivity(myIntent)
                }
                2 -> {
                    extras.putString("body", getString(R.string.purpose_message))
                    myIntent.putExtras(extras)
                    startActivity(myIntent)
                }
                3 -> {
                    extras.putString("body", getString(R.string.features_message))
                    myIntent.putExtras(extras)
                    startActivity(myIntent)
                }
                4 -> {
                    // trimIndent removes the shared indentation and the leading and trailing blank
                    // lines, so the body is the disclaimer, one empty line, then the translator
                    // credit.
                    extras.putString("body", """
                    ${getString(R.string.disclaimer_message)}
                    
                    ${getString(R.string.translated_by)}
                    """.trimIndent())
                    myIntent.putExtras(extras)
                    startActivity(myIntent)
                }
                5 -> { // FAQ
                    val bundle = Bundle()
                    // The FAQ opens WebViewer instead of HelpDetail, using the same two extras
                    // that onClick builds for the site address.
                    val noCallbackUrl = "NA://NA"
                    bundle.putString("url", getString(R.string.faq_mobile_URL))
                    bundle.putString("injection", noCallbackUrl)
                    val theIntent = Intent(requireActivity(), WebViewer::class.java )
                    theIntent.putExtras(bundle)
                    startActivityForResult(theIntent, 10) ;
                }
                6 -> {
                    AppRater.showRateDialog(requireActivity(), null)
                }
                8 -> {
                    extras.putString("body", getString(R.string.create_message))
                    myIntent.putExtras(extras)
                    startActivity(myIntent)
                }
                9 -> {
                    extras.putString("body", getString(R.string.update_message))
                    myIntent.putExtras(extras)
                    startActivity(myIntent)
                }
                10 -> {
                    extras.putString("body", getString(R.string.graph_message))
                    myIntent.putExtras(extras)
                    startActivity(myIntent)
                }
                11 -> {
                    extras.putString("body", getString(R.string.select_message))
                    myIntent.putExtras(extras)
                    startActivity(myIntent)
                }
                12 -> {
                    extras.putString("body", getString(R.string.modify_profile_message))
                    myIntent.putExtras(extras)
                    startActivity(myIntent)
                }
                13 -> {
                    extras.putString("body", getString(R.string.modify_entry_message))
                    myIntent.putExtras(extras)
                    startActivity(myIntent)
                }
                14 -> {
                    extras.putString("body", getString(R.string.advanced_message))
                    myIntent.putExtras(extras)
                    startActivity(myIntent)
                }
                15 -> {
                    extras.putString("body", getString(R.string.synchronize_message))
                    myIntent.putExtras(extras)
                    startActivity(myIntent)
                }
                else -> {

                }
            }

        }
    }

    /**
     * Opens the site in WebViewer with request code 10, the same code the FAQ row uses.
     */
    override fun onClick(v : View) {
            val bundle = Bundle()
            val noCallbackUrl = "NA://NA"
            bundle.putString("url", getString(R.string.http_bustan_net_peltavik))
            bundle.putString("injection", noCallbackUrl)
            val theIntent = Intent(requireActivity(), WebViewer::class.java )
            theIntent.putExtras(bundle)
            startActivityForResult(theIntent, 10) ;
    }
}
