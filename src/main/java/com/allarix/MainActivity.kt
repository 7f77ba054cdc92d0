/*
 * Hosts a navigation drawer and swaps screens into the content_main container. onCreate wires the
 * toolbar and drawer and shows the first menu item. A drawer tap closes the drawer, then
 * displayFragment builds the chosen screen after a short delay. Back presses send nested screens
 * to their parent menu entry. The unlink item opens a dialog whose confirm button signs out on a
 * background thread, clears the stored credentials and opens SignInActivity.
 */
package com.allarix

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.navigation.NavigationView
import com.allarix.api.ApiUtils
import com.allarix.utils.Utils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MainActivity: AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    DialogInterface.OnClickListener {
    
    /**
     * Assigned in onCreate; onBackPressed and clickMenu read menu items through it, so calling
     * them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var navView: NavigationView
    /**
     * Milliseconds onNavigationItemSelected waits after starting to close the drawer before it
     * swaps the screen.
     */
    private val transitionDelay = 250L
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)
        // syncState runs after the listener is added, so the toolbar icon matches the drawer's
        // current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        navView.setNavigationItemSelectedListener(this)
        
        val versionView: TextView = navView.getHeaderView(0).findViewById(R.id.appVersion)
        versionView.text = "V2.0.10"
        
        // The start screen is whatever item sits at position 0, because displayFragment chooses by
        // item id, not by position.
        val item = navView.menu.getItem(0)
        displayFragment(item)
        
        Utils.startPowerSaverIntent(this)
    }
    
    /**
     * An open drawer is closed first. Otherwise nested screens go to their parent entry by menu
     * position (0, 2 or 1), and any other screen goes to position 0, including a null fragment.
     * Only SendAlertStepOneFragment reaches the default back behaviour.
     */
    override fun onBackPressed() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        when {
            drawerLayout.isDrawerOpen(GravityCompat.START) -> drawerLayout.closeDrawer(GravityCompat.START)
            else -> {
                val fragment = supportFragmentManager.findFragmentById(R.id.content_main)
                when {
                    fragment is SendAlertStepTwoFragment -> {
                        val item = navView.menu.getItem(0)
                        displayFragment(item)
                    }
                    fragment is SoundsFragment -> {
                        val item = navView.menu.getItem(2)
                        displayFragment(item)
                    }
                    fragment is AlertHistoryDetailFragment -> {
                        val item = navView.menu.getItem(1)
                        displayFragment(item)
                    }
                    fragment !is SendAlertStepOneFragment -> {
                        val item = navView.menu.getItem(0)
                        displayFragment(item)
                    }
                    else -> super.onBackPressed()
                }
            }
        }
    }
    
    /**
     * Lets screens navigate by menu position; an index outside the menu throws.
     */
    fun clickMenu(index: Int) {
        val item = navView.menu.getItem(index)
        displayFragment(item)
    }
    
    /**
     * The unlink branch leaves fragment null, so no transaction runs and the current screen stays
     * behind the dialog. An unknown id falls back to step one without changing the title.
     */
    private fun displayFragment(item: MenuItem) {
        var fragment: Fragment? = null
        
        when (item.itemId) {
            R.id.alert_send -> {
                fragment = SendAlertStepOneFragment()
                item.isChecked = true
                supportActionBar?.title = getString(R.string.alert_send)
            }
            R.id.alert_history -> {
                fragment = AlertHistoryFragment()
                item.isChecked = true
                supportActionBar?.title = getString(R.string.alert_history)
            }
            R.id.settings -> {
                fragment = SettingFragment()
                item.isChecked = true
                supportActionBar?.title = getString(R.string.settings)
            }
            R.id.help -> {
                fragment = HelpFragment()
                supportActionBar?.title = getString(R.string.help)
                item.isChecked = true
            }
            R.id.unlink -> unlinkDialog()
            else -> {
                fragment = SendAlertStepOneFragment()
                item.isChecked = true
            }
        }
    
        if (fragment !== null) {
            // Allowing state loss lets a delayed swap run after onSaveInstanceState; that
            // replacement may then be missing when the activity is restored.
            supportFragmentManager.beginTransaction()
                .replace(R.id.content_main, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commitAllowingStateLoss()
        }
    }
    
    /**
     * Cancel has a null listener and only dismisses the dialog; confirm calls this activity's
     * onClick.
     */
    private fun unlinkDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.unlink_dialog_title))
            .setMessage(getString(R.string.unlink_dialog_description))
            .setPositiveButton(getString(R.string.unlink_dialog_button_confirm), this)
            .setNegativeButton(getString(R.string.unlink_dialog_button_cancel), null)
            .show()
    }
    
    /**
     * Only the positive button is wired to this listener, so which is not checked.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val api = ApiUtils.getApiService()
        val sharedPref = getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE)
    
        doAsync {
            // Missing keys default to an empty string, and the sign-out request is still sent with
            // those values.
            val userId = sharedPref.getString(getString(R.string.preference_user_id_key), "")!!
            val token = sharedPref.getString(getString(R.string.preference_token_key), "")!!
            // The call blocks on the background thread. If it throws, the uiThread block is
            // skipped and the credentials stay stored. An HTTP error response does not throw, so
            // the code carries on.
            api.signOut(token, userId).execute()
            
            uiThread {
                val editor = sharedPref.edit()
                editor.remove(getString(R.string.preference_token_key))
                editor.remove(getString(R.string.preference_send_alert_allowed_key))
                editor.remove(getString(R.string.preference_user_id_key))
                // The write is synchronous, so SignInActivity starts with the keys already
                // removed.
                editor.commit()
                
                val intent = Intent(it, SignInActivity::class.java)
                startActivity(intent)
                // Finishing this activity means back from sign-in does not return here.
                finish()
            }
        }
    }
    
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerLayout.closeDrawer(GravityCompat.START)
        
        // The delay lets the drawer's closing animation run before the fragment transaction
        // starts.
        Handler().postDelayed({
            displayFragment(item)
        }, transitionDelay)
        
        return true
    }
}
