package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import io.nekohasekai.sagernet.SagerNet

/**
 * Asks for the VPN permission when the service is started without it, then starts the service.
 */
class VpnRequestActivity : AppCompatActivity() {

    private val request = registerForActivityResult(StartService()) { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        request.launch(null)
    }

    /**
     * Starts the service once the VPN permission is held. The result is true when it was refused.
     */
    class StartService : ActivityResultContract<Void?, Boolean>() {
        private var cachedIntent: Intent? = null

        override fun getSynchronousResult(context: Context, input: Void?): SynchronousResult<Boolean>? {
            cachedIntent = VpnService.prepare(context)
            if (cachedIntent != null) return null
            SagerNet.startService()
            return SynchronousResult(false)
        }

        // Called only after getSynchronousResult found that consent is needed.
        override fun createIntent(context: Context, input: Void?): Intent = cachedIntent!!

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            if (resultCode != Activity.RESULT_OK) return true
            SagerNet.startService()
            return false
        }
    }
}
