/*
 * Sets up the app's only screen in this code: it keeps the display on, collects ad consent before
 * starting the ads SDK, and shows a Compose scan-history list backed by a Room database. The list
 * comes from a DAO stream held as Compose state, so inserts and deletes launched from the screen's
 * callbacks redraw it without extra wiring. Each time the activity resumes, it asks Google Play
 * for an update and, if one is available or already in progress, starts an immediate update
 * through the launcher registered at construction.
 */
package com.jallevel.scanning

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.room.Room
import com.google.android.gms.ads.MobileAds
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate, which the lifecycle always runs before onResume reads it.
     */
    private lateinit var appUpdateManager: AppUpdateManager
    private val updateConfirmCode = 500
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches the started state.
     */
    private val updateLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) {
                // Handle update failure or cancellation
            }
        }
    /**
     * The database is built once, on first access inside setContent, and that instance is reused
     * for the activity's lifetime.
     */
    private val db by lazy {
        Room.databaseBuilder(applicationContext, AppDatabase::class.java, "scan_history_db").build()
    }

    // Define the color scheme
    val DarkBackground = Color(0xFF121212)
    val DarkSurface = Color(0xFF1E1E1E)
    val PrimaryNeon = Color(0xFFFFFFFF)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appUpdateManager = AppUpdateManagerFactory.create(this)

        // app이 켜져있는 동안 화면 안 꺼지도록
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        requestConsentAndInitializeAds()

        setContent {
            val scope = rememberCoroutineScope()
            val dao = db.scanDao()
            // Starts as an empty list so the screen can draw before the first query result, then
            // updates whenever the table changes.
            val historyList by dao.getAllHistory().collectAsState(initial = emptyList())

            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = PrimaryNeon,
                    onPrimary = Color.Black,
                    background = DarkBackground,
                    surface = DarkSurface,
                    onSurface = Color.White,
                    surfaceVariant = Color(0xFF2C2C2C)
                )
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    ScanHistoryScreen(
                        historyList = historyList,
                        onScanResult = { result, format ->
                            scope.launch {
                                dao.insert(ScanHistory(content = result, format = format))
                            }
                        },
                        onDelete = { itemToDelete ->
                            scope.launch {
                                dao.delete(itemToDelete)
                            }
                        },
                        onDeleteAll = {
                            scope.launch {
                                dao.deleteAll()
                            }
                        }
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // update check
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ||
                appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // The immediate type blocks the app with a full-screen flow until the update
                // finishes or is cancelled.
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    updateLauncher,
                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                )
            }
        }
    }

    private fun requestConsentAndInitializeAds() {
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        val consentInformation = UserMessagingPlatform.getConsentInformation(this)

        Log.d("CheckID", "내 기기 ID 찾기 시도 중...")

        // This request is asynchronous; on success the form is shown only if consent is still
        // needed, and ads start only after it closes without error.
        consentInformation.requestConsentInfoUpdate(this, params, {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(this) { formError ->
                if (formError == null && consentInformation.canRequestAds()) {
                    initializeMobileAds()
                }
            }
        }, { requestConsentError ->
            Log.e("AdMob", "Consent error: ${requestConsentError.message}")
            // On a request error, consent stored from an earlier session can still allow ads.
            if (consentInformation.canRequestAds()) {
                initializeMobileAds()
            }
        })

        // Checks stored consent right away so ads can start without waiting, which means
        // initializeMobileAds can be reached both here and from a callback in one onCreate.
        if (consentInformation.canRequestAds()) {
            initializeMobileAds()
        }
    }

    private fun initializeMobileAds() {
        // The completion callback only logs and does not read the adapter statuses.
        MobileAds.initialize(this) { initializationStatus ->
            Log.d("AdMob", "SDK Initialization Complete")
        }
    }
}
