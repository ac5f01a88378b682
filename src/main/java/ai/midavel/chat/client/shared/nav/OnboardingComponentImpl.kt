package ai.midavel.chat.client.shared.nav

import ai.midavel.chat.client.shared.crypto.DeviceFactory
import ai.midavel.chat.client.shared.crypto.PersistedDeviceStore
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.sdk.auth.AuthClient
import ai.midavel.chat.sdk.auth.dto.AccountResponse
import ai.midavel.chat.sdk.auth.dto.OtpCompletionTicketResponse
import ai.midavel.chat.sdk.session.SessionStore

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.router.stack.push
import com.arkivanov.decompose.router.stack.replaceAll

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/**
 * Default [OnboardingComponent] — Decompose `ChildStack` over the
 * five-step sign-in flow (PhoneEntry → OtpEntry → DeviceRegister → SetPin → Done).
 *
 * Memory carried across `Pushed` edges:
 * - `enteredPhone` — set on `PhoneEntry → OtpEntry`, read by [OtpEntryComponentImpl].
 * - `lastChallengeId` — set on `PhoneEntry → OtpEntry` and updated on resend.
 * - `lastAccount`, `lastTicket` — set on `OtpEntry → DeviceRegister`, consumed by [DeviceRegisterComponentImpl].
 *
 * No PIN is held here. The ChildStack config contains only the argument-less
 * marker `SetPin`, so a PIN never ends up in navigation state.
 */
internal class OnboardingComponentImpl(
    componentContext: ComponentContext,
    private val scope: CoroutineScope,
    private val authClient: AuthClient,
    private val deviceFactory: DeviceFactory,
    private val sessionStore: SessionStore,
    private val persistedDeviceStore: PersistedDeviceStore,
    private val logger: SanitisingLogger,
    private val isPrimaryDevice: Boolean,
    private val onFinished: () -> Unit,
) : OnboardingComponent, ComponentContext by componentContext {
    /**
     * Every config is an argument-less object, so the saved navigation state records only which
     * step is showing. No phone number, challenge id, ticket or PIN is ever serialized with the
     * stack.
     */
    @Serializable
    internal sealed interface Config {
        @Serializable
        data object PhoneEntry : Config

        @Serializable
        data object OtpEntry : Config

        @Serializable
        data object DeviceRegister : Config

        @Serializable
        data object SetPin : Config

        @Serializable
        data object Done : Config
    }

    /** Memory carried across `PhoneEntry → OtpEntry` etc. */
    private val enteredPhone = MutableStateFlow<String?>(null)
    /**
     * These flows live only in memory and are not part of the saved stack. If the stack is
     * restored at a later step, they start out null.
     */
    private val lastChallengeId = MutableStateFlow<String?>(null)
    private val lastAccount = MutableStateFlow<AccountResponse?>(null)
    private val lastTicket = MutableStateFlow<OtpCompletionTicketResponse?>(null)

    private val navigation = StackNavigation<Config>()
    /**
     * The stack starts at PhoneEntry. The system back button pops to the previous step.
     */
    private val stack =
        childStack(
            source = navigation,
            serializer = Config.serializer(),
            initialConfiguration = Config.PhoneEntry,
            handleBackButton = true,
            childFactory = ::createChild,
        )
    override val childStack: StateFlow<ChildStack<*, OnboardingComponent.Step>> =
        stack.toStateFlow(scope)

    private fun createChild(
        config: Config,
        ctx: ComponentContext,
    ): OnboardingComponent.Step =
        when (config) {
            Config.PhoneEntry ->
                OnboardingComponent.Step.PhoneEntry(
                    PhoneEntryComponentImpl(
                        componentContext = ctx,
                        authClient = authClient,
                        scope = scope,
                        logger = logger,
                        onChallengeCreated = { challengeId, phone ->
                            enteredPhone.value = phone
                            lastChallengeId.value = challengeId
                            // Drops an OtpEntry or DeviceRegister step that shows phone entry in its
                            // place, and a restored OtpEntry below it, so the code step starts from this
                            // challenge.
                            navigation.replaceAll(Config.PhoneEntry)
                            navigation.push(Config.OtpEntry)
                        },
                    ),
                )

            Config.OtpEntry -> {
                val phone = enteredPhone.value
                val challengeId = lastChallengeId.value
                // As for DeviceRegister below: if the stack was restored at this step, the phone and
                // challenge id are unset, so phone entry is shown in its place.
                if (phone == null || challengeId == null) {
                    createChild(Config.PhoneEntry, ctx)
                } else OnboardingComponent.Step.OtpEntry(
                    OtpEntryComponentImpl(
                        componentContext = ctx,
                        phone = phone,
                        initialChallengeId = challengeId,
                        authClient = authClient,
                        scope = scope,
                        logger = logger,
                        onCompleted = { ticket, account ->
                            lastAccount.value = account
                            lastTicket.value = ticket
                            navigation.push(Config.DeviceRegister)
                        },
                        onChallengeIdRefreshed = { newChallengeId ->
                            lastChallengeId.value = newChallengeId
                        },
                    ),
                )
            }

            Config.DeviceRegister -> {
                val account = lastAccount.value
                val ticket = lastTicket.value
                // If DeviceRegister is created while either value is unset (the stack was restored
                // at this step, or the step is recreated after onRegistered has cleared the ticket),
                // phone entry is shown in its place so the sign-in can be repeated.
                if (account == null || ticket == null) {
                    createChild(Config.PhoneEntry, ctx)
                } else OnboardingComponent.Step.DeviceRegister(
                    DeviceRegisterComponentImpl(
                        componentContext = ctx,
                        deviceFactory = deviceFactory,
                        authClient = authClient,
                        sessionStore = sessionStore,
                        persistedDeviceStore = persistedDeviceStore,
                        scope = scope,
                        logger = logger,
                        account = account,
                        ticket = ticket,
                        isPrimaryDevice = isPrimaryDevice,
                        onRegistered = {
                            lastTicket.value = null
                            // Advance to SetPin.
                            navigation.push(Config.SetPin)
                        },
                    ),
                )
            }

            // SetPinComponentImpl receives no auth, session or store dependencies, and no PIN ever
            // reaches this component.
            Config.SetPin ->
                OnboardingComponent.Step.SetPin(
                    SetPinComponentImpl(
                        componentContext = ctx,
                        onSubmit = {
                            // Advance to Done.
                            navigation.push(Config.Done)
                        },
                    ),
                )

            Config.Done ->
                OnboardingComponent.Step.Done(
                    DoneComponentImpl(componentContext = ctx, onFinished = ::onFinishedInternal),
                )
        }

    /**
     * The carried values are cleared before onFinished runs, so none of them outlive the flow.
     */
    private fun onFinishedInternal() {
        // Clear the memory carried across steps.
        enteredPhone.value = null
        lastChallengeId.value = null
        lastAccount.value = null
        lastTicket.value = null
        onFinished()
    }
}
