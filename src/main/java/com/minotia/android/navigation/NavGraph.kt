/*
 * Declares the app's Compose navigation graph: sign-in and device activation at the start, then
 * the group list, floor status, roster, member profile, map, messages, conversation and video
 * destinations, each reading its route arguments from its back stack entry. Most destinations wrap
 * their content in ChromeHost, whose area switches all go through navigateToArea and whose
 * reported active group feeds groupNameOf to look up a name for the chrome. A session-end effect,
 * started before the NavHost is built, signs out and clears the whole back stack back to sign-in.
 * Per-destination ViewModels come from viewModel() with factories, so each back stack entry owns
 * its own instance.
 */
package com.minotia.android.navigation

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.minotia.android.data.AppGraph
import com.minotia.android.data.auth.AuthSessionState
import com.minotia.android.data.auth.FEATURE_FULL_DUPLEX
import com.minotia.android.data.auth.FEATURE_TWO_WAY_VIDEO
import com.minotia.android.data.auth.hasLicensedFeature
import com.minotia.android.data.auth.userIdFromAccessToken
import com.minotia.android.data.messages.RecipientType
import com.minotia.android.data.model.Group
import com.minotia.android.data.messages.RememberedConversations
import com.minotia.android.data.repository.AuthRepository
import com.minotia.android.data.repository.DeviceEnrollmentRepository
import com.minotia.android.data.repository.EmergencyRepository
import com.minotia.android.data.repository.FloorRepository
import com.minotia.android.data.repository.GroupRepository
import com.minotia.android.data.repository.MediaRepository
import com.minotia.android.data.video.VideoRoomTarget
import com.minotia.android.service.AudioSnapshot
import com.minotia.android.ui.floorstatus.FloorStatusScreen
import com.minotia.android.ui.grouplist.GroupListScreen
import com.minotia.android.ui.location.LocationReportingEffect
import com.minotia.android.ui.login.PasswordLoginScreen
import com.minotia.android.ui.map.MapScreen
import com.minotia.android.ui.member.MemberProfileScreen
import com.minotia.android.ui.member.TwoWayCallAction
import com.minotia.android.ui.member.showsTwoWayCallTile
import com.minotia.android.ui.members.MembersScreen
import com.minotia.android.ui.qr.QrActivationScreen
import com.minotia.android.ui.messages.ConversationListScreen
import com.minotia.android.ui.messages.ConversationScreen
import com.minotia.android.ui.scaffold.Area
import com.minotia.android.ui.scaffold.ChromeHost
import com.minotia.android.ui.session.rememberSessionBinding
import com.minotia.android.viewmodel.ConversationListViewModel
import com.minotia.android.viewmodel.ConversationListViewModelFactory
import com.minotia.android.viewmodel.ConversationViewModel
import com.minotia.android.viewmodel.ConversationViewModelFactory
import com.minotia.android.ui.video.VideoIdentityPending
import com.minotia.android.ui.video.VideoPublishScreen
import com.minotia.android.ui.video.VideoPublishViewModel
import com.minotia.android.viewmodel.FloorStatusViewModel
import com.minotia.android.viewmodel.FloorStatusViewModelFactory
import com.minotia.android.viewmodel.GroupListViewModel
import com.minotia.android.viewmodel.GroupListViewModelFactory
import com.minotia.android.viewmodel.PasswordLoginViewModel
import com.minotia.android.viewmodel.QrScanViewModel
import com.minotia.android.viewmodel.QrScanViewModelFactory
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Route argument keys; the navArgument declarations and the getString reads below both use them,
 * so a route pattern's placeholder names must equal these strings for the values to arrive.
 */
private const val GROUP_ID_ARG = "groupId"
private const val TITLE_ARG = "title"
private const val USER_ID_ARG = "userId"
private const val NAME_ARG = "name"
private const val KIND_ARG = "kind"
private const val ID_ARG = "id"
private const val ROOM_ID_ARG = "roomId"

/**
 * The areas this build enables. Comms (the floor surface), Groups (the list) and Map navigate to
 * their real routes; the remaining areas are no-ops in [navigateToArea].
 */
val BETA_AREAS: Set<Area> = setOf(Area.COMMS, Area.GROUPS, Area.MESSAGES, Area.MAP)

/**
 * Routes a cross-area navigation intent to the product's real destinations.
 * `Comms` / `Groups` / `Map` navigate to their route; the other areas (Messages /
 * Monitor / Me / Logs) are a no-op. Handling them explicitly — rather than an
 * `else ->` catch-all — keeps the `when` **exhaustive**, so adding a future [Area] is a compile
 * error here instead of being silently dropped.
 */
private fun navigateToArea(navController: NavHostController, area: Area, activeGroupId: String?) {
    // Picks a route per area; for MONITOR, ME and LOGS the function returns before navigating at
    // all.
    val route =
        when (area) {
            // With an active group "g1" this opens that group's floor screen; with null it falls
            // back to the group list.
            Area.COMMS ->
                activeGroupId?.let { Screen.FloorStatus.routeFor(it) } ?: Screen.GroupList.route
            Area.GROUPS -> Screen.GroupList.route
            Area.MESSAGES -> Screen.Messages.route
            Area.MAP -> Screen.Map.route
            // No destination yet.
            Area.MONITOR, Area.ME, Area.LOGS -> return
        }
    // Area switches behave like tabs: the stack is popped to the start destination with the left
    // area's state saved, a route already on top is not duplicated, and any saved state for the
    // target is restored.
    navController.navigate(route) {
        popUpTo(navController.graph.startDestinationId) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** The name of [groupId], the active group that [ChromeHost] reports, for its chrome; null while unknown. */
@Composable
private fun groupNameOf(groupRepository: GroupRepository, groupId: String?): String? {
    // Keyed on groupId, so a new id resets the name to null at once instead of showing the
    // previous group's name while the lookup runs.
    var name by remember(groupId) { mutableStateOf<String?>(null) }
    // Restarts whenever groupId changes, cancelling an older lookup. A null id sets null without a
    // request; the whole group list is fetched and searched by id, and any failure or an id not in
    // the list also yields null.
    LaunchedEffect(groupId) {
        name = groupId?.let { id -> runCatching { groupRepository.myGroups().groups.firstOrNull { it.id == id }?.name }.getOrNull() }
    }
    return name
}

/**
 * The in-app navigation graph. The `ViewModel`s are scoped to each destination's
 * `NavBackStackEntry` via `viewModel()`.
 *
 * When the authenticated session ends, the graph signs out and returns to the
 * [Screen.Login] start destination.
 */
@Suppress("LongParameterList") // composition root: the graph legitimately needs all of these
@Composable
fun BetaNavGraph(
    navController: NavHostController,
    authRepository: AuthRepository,
    tokenForHandshake: suspend () -> String?,
    groupListViewModelFactory: GroupListViewModelFactory,
    floorRepository: FloorRepository,
    mediaRepository: MediaRepository,
    groupRepository: GroupRepository,
    emergencyRepository: EmergencyRepository,
) {
    // Observed as Compose state so the effect below re-runs each time the flag changes.
    val sessionEnded by AuthSessionState.sessionEnded.collectAsState()
    LaunchedEffect(sessionEnded) {
        // The effect also runs for the initial false value and on every return to false; only a
        // true value acts.
        if (!sessionEnded) return@LaunchedEffect
        // Capture the cause before acknowledging the session end.
        val cause = AuthSessionState.cause
        // A failing sign-out is swallowed so that acknowledgement and the jump to sign-in still
        // happen.
        runCatching { authRepository.signOut(cause) }
        AuthSessionState.acknowledge()
        // Popping up to the graph itself, inclusively, empties the entire back stack, so Back
        // cannot return to any signed-in screen.
        navController.navigate(Screen.Login.route) {
            popUpTo(navController.graph.id) { inclusive = true }
            launchSingleTop = true
        }
    }

    // Sign-in is the start destination, so a fresh graph always begins there.
    NavHost(navController = navController, startDestination = Screen.Login.route) {
        composable(Screen.Login.route) {
            // The factory is only consulted when this entry has no ViewModel yet; later
            // recompositions reuse the existing one.
            val viewModel: PasswordLoginViewModel = viewModel(factory = PasswordLoginViewModel.Factory(authRepository))
            // Popping Login inclusively removes the sign-in screen, so Back from the group list
            // leaves the app instead of returning to it.
            val proceedToGroups = {
                navController.navigate(Screen.GroupList.route) {
                    popUpTo(Screen.Login.route) { inclusive = true }
                }
                Unit
            }
            // Activation is pushed on top of sign-in, so Back from the QR screen returns to the
            // password form.
            PasswordLoginScreen(
                viewModel = viewModel,
                onLoginSuccess = proceedToGroups,
                onActivateDevice = { navController.navigate(Screen.QrActivation.route) },
            )
        }
        // Device activation from the sign-in screen; once signed in as the device, on to the groups.
        composable(Screen.QrActivation.route) {
            val context = LocalContext.current
            // A new DeviceEnrollmentRepository is built on each composition, but only the one
            // passed when the ViewModel is first created is used.
            val viewModel: QrScanViewModel =
                viewModel(
                    factory = QrScanViewModelFactory(DeviceEnrollmentRepository(AppGraph.apiClientFactory(context)), authRepository),
                )
            QrActivationScreen(viewModel) {
                // Popping to Login inclusively removes both the activation and sign-in entries,
                // leaving the group list alone on the stack.
                navController.navigate(Screen.GroupList.route) { popUpTo(Screen.Login.route) { inclusive = true } }
            }
        }
        // The group list is both a landing screen after sign-in and the Groups area target.
        composable(Screen.GroupList.route) {
            // Kept in this destination's composition only. ChromeHost writes it through
            // onActiveGroup and GroupListScreen reads it.
            var joinedGroupId by remember { mutableStateOf<String?>(null) }
            // The active group reported by ChromeHost drives both the chrome's group name and the
            // list's highlighted group.
            ChromeHost(
                area = Area.GROUPS,
                onAreaChange = { area, groupId -> navigateToArea(navController, area, groupId) },
                reachableAreas = BETA_AREAS,
                groupName = groupNameOf(groupRepository, joinedGroupId),
                onActiveGroup = { joinedGroupId = it },
            ) {
                // Uses the factory passed into the graph rather than building one here, unlike the
                // other destinations.
                val viewModel: GroupListViewModel = viewModel(factory = groupListViewModelFactory)
                // Opening a group pushes its floor screen normally, so Back returns here; the
                // messages shortcut instead goes through the tab-style navigateToArea.
                GroupListScreen(
                    viewModel = viewModel,
                    onGroupClick = { group -> navController.navigate(Screen.FloorStatus.routeFor(group.id)) },
                    onMessagesClick = { navigateToArea(navController, Area.MESSAGES, joinedGroupId) },
                    activeGroupId = joinedGroupId,
                    onStreamVideoClick = { group -> navController.navigate(Screen.Video.routeFor(group.id)) },
                )
            }
        }
        // Floor status is the only destination here that is not wrapped in ChromeHost; it receives
        // the reachable areas and the area callback itself.
        composable(
            Screen.FloorStatus.route,
            listOf(navArgument(GROUP_ID_ARG) { type = NavType.StringType }),
        ) { backStackEntry ->
            val groupId = backStackEntry.arguments?.getString(GROUP_ID_ARG).orEmpty()
            // A missing argument becomes an empty string, which is then used both as the ViewModel
            // key and as the group id.
            val viewModel: FloorStatusViewModel =
                viewModel(
                    // Key the VM by group so each group gets its own instance rather than
                    // sharing one across the destination.
                    key = groupId,
                    factory =
                        FloorStatusViewModelFactory(
                            groupId = groupId,
                            authRepository = authRepository,
                            floorRepository = floorRepository,
                            tokenForHandshake = tokenForHandshake,
                        ),
                )
            // Passing this screen's group id means choosing Comms again lands on this same group's
            // floor screen.
            val onAreaClick = { area: Area -> navigateToArea(navController, area, groupId) }
            // The title travels as a route argument so the roster can show a name without another
            // lookup.
            val onOpenMembers = { gid: String, title: String -> navController.navigate(Screen.Members.routeFor(gid, title)) }
            // Settings is wired to a no-op here.
            FloorStatusScreen(
                viewModel,
                mediaRepository,
                floorRepository,
                groupRepository = groupRepository,
                emergencyRepository,
                onAreaClick = onAreaClick,
                onOpenSettings = {},
                onOpenMembers = onOpenMembers,
                enabledAreas = BETA_AREAS,
            )
        }
        // The group roster with per-member presence, opened from the floor screen.
        composable(
            Screen.Members.route,
            listOf(
                navArgument(GROUP_ID_ARG) { type = NavType.StringType },
                navArgument(TITLE_ARG) { type = NavType.StringType },
            ),
        ) { backStackEntry ->
            val listGroupId = backStackEntry.arguments?.getString(GROUP_ID_ARG).orEmpty()
            // A missing or blank title falls back to the id; title "" with id "g7" shows "g7".
            val listGroupName = backStackEntry.arguments?.getString(TITLE_ARG).orEmpty().ifBlank { listGroupId }
            val context = LocalContext.current
            // Speaker and group come from the live audio snapshot; with no session, an empty
            // snapshot stands in.
            val binding = rememberSessionBinding()
            // Remembered so the same fallback flow survives recomposition; a fresh flow each time
            // would make collectAsState resubscribe on every pass.
            val fallbackSnapshots = remember { MutableStateFlow(AudioSnapshot()) }
            // When the binding gains a session, collection switches to that session's snapshots;
            // without one the default snapshot is shown.
            val nowSnapshot by (binding.session?.snapshots ?: fallbackSnapshots).collectAsState()
            // The signed-in user's id, read from the access token.
            var myUserId by remember { mutableStateOf<String?>(null) }
            // Runs once per entry; any failure, or no token, leaves myUserId null, and
            // MembersScreen gets null as the self id.
            LaunchedEffect(Unit) {
                myUserId =
                    runCatching {
                        AppGraph
                            .authManager(context)
                            .currentTokenInfo()
                            ?.accessToken
                            ?.let { userIdFromAccessToken(it) }
                    }.getOrNull()
            }
            // Here the chrome's group name follows the live snapshot's group rather than the
            // roster's group, and no onActiveGroup callback is given.
            ChromeHost(
                area = Area.COMMS,
                onAreaChange = { area, groupId -> navigateToArea(navController, area, groupId) },
                reachableAreas = BETA_AREAS,
                groupName = groupNameOf(groupRepository, nowSnapshot.groupId.takeIf { it.isNotBlank() }),
            ) {
                // The roster's group and the session's active group can differ; both are handed
                // over so the screen can tell them apart.
                MembersScreen(
                    groupId = listGroupId,
                    groupName = listGroupName,
                    groupRepository = groupRepository,
                    selfUserId = myUserId,
                    speakerId = nowSnapshot.speakerId,
                    // A blank group id means no active group.
                    activeGroupId = nowSnapshot.groupId.takeIf { it.isNotBlank() },
                    { userId, label -> navController.navigate(Screen.MemberProfile.routeFor(userId, label)) },
                    presenceRepository = AppGraph
                        .presenceRepository(context),
                )
            }
        }
        // A member's profile, opened from the roster or the map.
        composable(
            Screen.MemberProfile.route,
            listOf(
                navArgument(USER_ID_ARG) { type = NavType.StringType },
                navArgument(NAME_ARG) { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
        ) { backStackEntry ->
            val memberId = backStackEntry.arguments?.getString(USER_ID_ARG).orEmpty()
            // The token is read once when the entry is first composed; until then it is null and
            // the call tile checks below see no token.
            val context = LocalContext.current
            val binding = rememberSessionBinding()
            var token by remember { mutableStateOf<String?>(null) }
            LaunchedEffect(Unit) {
                token = runCatching { AppGraph.authManager(context).currentTokenInfo()?.accessToken }.getOrNull()
            }
            // The call tile stays behind the direct-call flag (off, as in DirectCallsAttachment).
            val callable = showsTwoWayCallTile(
                false, hasLicensedFeature(token, FEATURE_FULL_DUPLEX), memberId, token?.let(::userIdFromAccessToken),
            )
            // Filled in by ChromeHost's onActiveGroup and used only for the chrome's group name.
            var activeGroupId by remember { mutableStateOf<String?>(null) }
            ChromeHost(
                area = Area.COMMS,
                onAreaChange = { area, groupId -> navigateToArea(navController, area, groupId) },
                reachableAreas = BETA_AREAS,
                groupName = groupNameOf(groupRepository, activeGroupId),
                onActiveGroup = { activeGroupId = it },
            ) {
                // The whole call action is null unless the tile check above passed, and within it
                // the video callback is null unless the token carries the two-way video feature;
                // both checks re-run when the token state arrives. The message route reuses this
                // entry's optional name argument as the thread title.
                MemberProfileScreen(
                    memberId = memberId,
                    displayName = backStackEntry.arguments?.getString(NAME_ARG),
                    // The conversation destination of the messages screens.
                    onMessage = { navController.navigate(Screen.Conversation.routeFor(RecipientType.USER, memberId, backStackEntry.arguments?.getString(NAME_ARG))) },
                    action = TwoWayCallAction(
                        onCall = { binding.session?.placeCall(memberId) },
                        onVideoCall = { binding.session?.placeVideoCall(memberId); Unit }
                            .takeIf { hasLicensedFeature(token, FEATURE_TWO_WAY_VIDEO) },
                    ).takeIf { callable },
                )
            }
        }
        // The roster map: the group's members and the geo-fences, and this device's position.
        composable(Screen.Map.route) {
            val context = LocalContext.current
            // Remembered so one repository instance is shared across recompositions of the map
            // destination.
            val locationRepository = remember { AppGraph.locationRepository(context) }
            var groups by remember { mutableStateOf<List<Group>>(emptyList()) }
            // Groups are loaded once per entry; a failure leaves the map with an empty list.
            LaunchedEffect(Unit) { groups = runCatching { groupRepository.myGroups().groups }.getOrDefault(emptyList()) }
            var activeGroupId by remember { mutableStateOf<String?>(null) }
            ChromeHost(
                area = Area.MAP,
                onAreaChange = { area, groupId -> navigateToArea(navController, area, groupId) },
                reachableAreas = BETA_AREAS,
                groupName = groupNameOf(groupRepository, activeGroupId),
                onActiveGroup = { activeGroupId = it },
            ) {
                // Created inside the chrome content, so location reporting lives only as long as
                // this content is composed.
                val reporter = LocationReportingEffect(locationRepository)
                // The initial group is whatever ChromeHost has reported so far, null until then;
                // members open with no display name argument.
                MapScreen(
                    locationRepository = locationRepository,
                    initialGroupId = activeGroupId,
                    onOpenMember = { navController.navigate(Screen.MemberProfile.routeFor(it, null)) },
                    groups = groups,
                    reporter = reporter,
                )
            }
        }
        // The Messages area: the inbox and the groups with their members.
        composable(Screen.Messages.route) {
            val context = LocalContext.current
            val messagesRepository = remember { AppGraph.messagesRepository(context) }
            // RememberedConversations is built on each composition, but only the instance given
            // when the ViewModel is first created is kept.
            val viewModel: ConversationListViewModel =
                viewModel(
                    factory = ConversationListViewModelFactory(
                        authRepository, groupRepository, messagesRepository, RememberedConversations(context.applicationContext),
                    ),
                )
            var activeGroupId by remember { mutableStateOf<String?>(null) }
            ChromeHost(
                area = Area.MESSAGES,
                onAreaChange = { area, groupId -> navigateToArea(navController, area, groupId) },
                reachableAreas = BETA_AREAS,
                groupName = groupNameOf(groupRepository, activeGroupId),
                onActiveGroup = { activeGroupId = it },
            ) {
                // Each tapped conversation opens a thread route built from its recipient type, id
                // and title.
                ConversationListScreen(viewModel, groupRepository) { conversation ->
                    navController.navigate(
                        Screen.Conversation.routeFor(conversation.recipientType, conversation.recipientId, conversation.title),
                    )
                }
            }
        }
        // One thread, opened from the Messages area.
        composable(
            Screen.Conversation.route,
            listOf(
                navArgument(KIND_ARG) { type = NavType.StringType },
                navArgument(ID_ARG) { type = NavType.StringType },
                navArgument(TITLE_ARG) { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
        ) { backStackEntry ->
            val kind = RecipientType.fromWireName(backStackEntry.arguments?.getString(KIND_ARG).orEmpty()) ?: return@composable
            // An unrecognised kind wire name has already ended this destination's content early,
            // so it draws nothing at all.
            val recipientId = backStackEntry.arguments?.getString(ID_ARG).orEmpty()
            // With no title argument the recipient id is shown as the title.
            val title = backStackEntry.arguments?.getString(TITLE_ARG) ?: recipientId
            val context = LocalContext.current
            val messagesRepository = remember { AppGraph.messagesRepository(context) }
            // Not keyed; each conversation back stack entry already gets its own ViewModel through
            // entry scoping.
            val viewModel: ConversationViewModel =
                viewModel(
                    factory = ConversationViewModelFactory(
                        context.applicationContext, kind, recipientId, authRepository, messagesRepository,
                        RememberedConversations(context.applicationContext),
                    ),
                )
            var activeGroupId by remember { mutableStateOf<String?>(null) }
            ChromeHost(
                area = Area.MESSAGES,
                onAreaChange = { area, groupId -> navigateToArea(navController, area, groupId) },
                reachableAreas = BETA_AREAS,
                groupName = groupNameOf(groupRepository, activeGroupId),
                onActiveGroup = { activeGroupId = it },
            ) {
                // Back pops this thread, returning to whatever opened it.
                ConversationScreen(title, viewModel, messagesRepository, onBack = { navController.popBackStack() })
            }
        }
        // The group list opens this route with the group's id, so there the room id equals the
        // group id.
        composable(Screen.Video.route, listOf(navArgument(ROOM_ID_ARG) { type = NavType.StringType })) { backStackEntry ->
            val roomId = backStackEntry.arguments?.getString(ROOM_ID_ARG).orEmpty()
            val context = LocalContext.current
            // The sender is the signed-in user, read from the access token; the room waits for it.
            var senderMcId by remember { mutableStateOf<String?>(null) }
            // Read once per entry; a missing token or a failure leaves the id null.
            LaunchedEffect(Unit) {
                senderMcId = runCatching {
                    AppGraph.authManager(context).currentTokenInfo()?.accessToken?.let { userIdFromAccessToken(it) }
                }.getOrNull()
            }
            // Copied to a local val because a delegated var cannot be smart-cast to non-null.
            val me = senderMcId
            // While the id is null only the pending view is shown; if the read failed it stays
            // pending.
            if (me == null) {
                VideoIdentityPending()
            } else {
                // Created only once the sender id is known, because the factory captures it; keyed
                // by room id so each room gets its own instance.
                val viewModel: VideoPublishViewModel = viewModel(
                    key = roomId,
                    factory = VideoPublishViewModel.Factory(
                        context.applicationContext,
                        AppGraph.videoSessionRepository(context),
                        VideoRoomTarget.of(roomId),
                        me,
                        AppGraph.getMicrophoneOwnership(),
                    ),
                )
                // Closing simply pops this destination off the back stack.
                VideoPublishScreen(viewModel, onClose = { navController.popBackStack() })
            }
        }
    }
}
