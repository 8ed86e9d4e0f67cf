// Stand-in for the tunnel core (the V2Ray library a release build bundles) together with Android's
// VPN device: it takes the run config JSON the app built, checks that it parses and has an outbound
// with a protocol, and says started or stopped.
package standin.tunnel

import org.json.JSONException
import org.json.JSONObject

object TunnelCore {
    @Volatile
    var isRunning: Boolean = false
        private set

    /** Starts with [config] in place of any running one; false (and stopped) if it is not usable. */
    fun start(config: String): Boolean {
        isRunning = try {
            val outbounds = JSONObject(config).getJSONArray("outbounds")
            outbounds.length() > 0 && outbounds.getJSONObject(0).getString("protocol") != ""
        } catch (e: JSONException) {
            false
        }
        return isRunning
    }

    fun stop() {
        isRunning = false
    }
}
