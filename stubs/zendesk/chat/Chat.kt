// Stand-in for Zendesk Chat (zendesk.chat.*, Zendesk SDK, not on Maven Central; live chat is
// Zendesk's outside service). The providers keep what the app tells them (visitor, note,
// department, push token) on this device only; nothing is sent anywhere.
package zendesk.chat

import com.zendesk.service.ZendeskCallback
import zendesk.configurations.Configuration
import zendesk.messaging.Engine

/**
 * Chat.INSTANCE holds a single Providers whose profile, chat and push providers each keep only the
 * last value their setter received. Every setter that takes a callback calls its onSuccess(null)
 * at once, before returning, and never calls onError.
 */
enum class Chat {
    INSTANCE;

    private val providers = Providers()

    fun providers(): Providers? = providers
}

class Providers internal constructor() {
    private val profile = ProfileProvider()
    private val chat = ChatProvider()
    private val push = PushNotificationsProvider()

    fun profileProvider(): ProfileProvider = profile
    fun chatProvider(): ChatProvider = chat
    fun pushNotificationsProvider(): PushNotificationsProvider? = push
}

class ProfileProvider internal constructor() {
    var visitorInfo: VisitorInfo? = null
        private set
    var visitorNote: String? = null
        private set

    fun setVisitorInfo(visitorInfo: VisitorInfo, callback: ZendeskCallback<Void>?) {
        this.visitorInfo = visitorInfo
        callback?.onSuccess(null)
    }

    fun setVisitorNote(note: String, callback: ZendeskCallback<Void>?) {
        visitorNote = note
        callback?.onSuccess(null)
    }
}

class ChatProvider internal constructor() {
    var department: String? = null
        private set

    fun setDepartment(departmentName: String, callback: ZendeskCallback<Void>?) {
        department = departmentName
        callback?.onSuccess(null)
    }
}

class PushNotificationsProvider internal constructor() {
    var pushToken: String? = null
        private set

    fun registerPushToken(token: String) {
        pushToken = token
    }
}

class VisitorInfo private constructor(val name: String?, val email: String?, val phoneNumber: String?) {

    class Builder {
        private var name: String? = null
        private var email: String? = null
        private var phoneNumber: String? = null

        fun withName(name: String?): Builder = apply { this.name = name }
        fun withEmail(email: String?): Builder = apply { this.email = email }
        fun withPhoneNumber(phoneNumber: String?): Builder = apply { this.phoneNumber = phoneNumber }
        fun build() = VisitorInfo(name, email, phoneNumber)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class ChatConfiguration private constructor(val agentAvailabilityEnabled: Boolean) : Configuration {

    class Builder {
        private var agentAvailabilityEnabled = true

        fun withAgentAvailabilityEnabled(enabled: Boolean): Builder = apply { agentAvailabilityEnabled = enabled }
        fun build() = ChatConfiguration(agentAvailabilityEnabled)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

object ChatEngine {
    @JvmStatic
    fun engine(): Engine = Engine("chat")
}
