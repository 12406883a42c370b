// Stand-in for Zendesk Messaging (zendesk.messaging.*, Zendesk SDK, not on Maven Central; support
// chat is Zendesk's outside service): showing the conversation screen tells the user that live
// chat is not available in this build.
package zendesk.messaging

import android.content.Context
import android.widget.Toast
import zendesk.configurations.Configuration

/** A conversation engine (chat, answer bot, support); only its name is kept. */
class Engine(val name: String)

class MessagingConfiguration private constructor() : Configuration {

    class Builder {
        private val engines = ArrayList<Engine>()

        fun withEngines(vararg engines: Engine): Builder = apply {
            this.engines.clear()
            this.engines.addAll(engines)
        }

        fun show(context: Context, vararg configurations: Configuration) {
            Toast.makeText(context, "Live chat is not available in this build", Toast.LENGTH_LONG).show()
        }
    }
}

object MessagingActivity {
    @JvmStatic
    fun builder() = MessagingConfiguration.Builder()
}
