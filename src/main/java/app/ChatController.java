package app;

import gui.AlertPanel;
import gui.CheckGroup;
import gui.ChoiceField;
import gui.FocusManager;
import gui.ImageItem;
import gui.Label;
import gui.Picker;
import gui.RosterItem;
import gui.ScrollingText;
import gui.TreeList;
import gui.Widget;

import jabber.Dispatcher;
import jabber.JabberClient;

import jabber.datablocks.FeedEntry;
import jabber.datablocks.ChatMessage;
import jabber.datablocks.DiscoItem;
import jabber.datablocks.DiscoItemsIq;
import jabber.datablocks.ErrorIq;
import jabber.datablocks.ResultIq;
import jabber.datablocks.MucMessage;
import jabber.datablocks.NotesIq;
import jabber.datablocks.Presence;
import jabber.datablocks.PubSubMessage;
import jabber.datablocks.RosterNote;
import jabber.datablocks.RosterIq;
import jabber.datablocks.StreamHeader;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the midlet: the frame loop in run(), key dispatch, the screens, and the Jabber request
 * flow, all as one integer state machine in runStateMachine. The last constructed controller is
 * kept in instance.
 */
public final class ChatController
    implements Runnable
{

    private static Mabber20 midlet = null;
    private static KeyCanvas canvas = null;
    private static SoundPlayer soundPlayer = null;
    private volatile Thread runThread = null;
    private FocusManager focusManager = FocusManager.getInstance();
    private volatile int frameDelay = 0;
    private volatile boolean paused = false;
    /**
     * Action slots, each holding a state number or -1 for unbound. Slots 0 and 1 belong to the
     * left and right softkey labels. Slot 2 is read for bit 0x80000000, and slots 3 to 5 for keys
     * whose paired bit is clear.
     */
    private int softKeyActions[] = new int[6];
    private int savedSoftKeyActions[] = new int[6];
    private String savedLeftLabel;
    private String savedRightLabel;
    private boolean savedLeftVisible;
    private boolean savedRightVisible;
    /**
     * Shared through getState and setState. -1 is idle, 0 the loading step, 8 the wait for a
     * server reply.
     */
    private static int state;
    private boolean connected;
    private static Widget drawables[];
    private static Widget drawablesToRemove[];
    private static int drawableCount;
    private static int removeCount;
    private Picker optionsMenu;
    private Picker contactMenu;
    private Picker groupMenu;
    private Picker mainMenu;
    private Picker chatMenu;
    private Picker closeChatMenu;
    private Picker roomMenu;
    private TreeList helpTree;
    private Label leftLabel;
    private Label rightLabel;
    private Image splashImage;
    private Label loadingLabel;
    private long loadElapsed = 0L;
    private int loadProgress = 0;
    private JabberClient connection;
    public static ChatController instance;
    private ImageItem backgroundSprite;
    private ImageItem leftSoftkeySprite;
    private ImageItem rightSoftkeySprite;
    private ImageItem headlineBackground;
    private Label chatInputField;
    private Label chatLog;
    private Label usernameField;
    private Label nicknameField;
    private ChoiceField serverChoice;
    private ChoiceField groupChoice;
    private TreeList roster;
    private String messageText = "";
    private String messageTitle = "";
    private Label renameField;
    private Label groupNameField;
    private CheckGroup inviteList;
    private String[] inviteJids;
    private String roomListText;
    private Label chatNicknameField;
    private ChoiceField roomNameChoice;
    private Label roomPasswordField;
    private ChoiceField conferenceServerChoice;
    private CheckGroup loginOptions;
    private ChoiceField loginServerChoice;
    private CheckGroup settingsOptions;
    private Label loginField;
    private Label passwordField;
    private Label phoneField;
    private UserSettings settings;
    private SelectionList openChats;
    private String[] openChatJids;
    private CheckGroup openChatsList;
    private boolean backToRoster = true;
    private SelectionList alerts;
    private Label alertText;
    private Label alertCounter;
    private Label alertEmpty;
    private AlertPanel popup;
    private Label statusTextField = null;
    private Label noteField = null;
    private CheckGroup hintOptions = null;
    private Label hintText = null;
    private ImageItem arrowLeftSprite = null;
    private ImageItem arrowRightSprite = null;
    private Dispatcher replyQueue = null;
    private Dispatcher incomingQueue = null;
    private Dispatcher errorQueue = null;
    private int successState = 0;
    private int errorState = 0;
    private int timeoutState = 0;
    private int expectedReply;
    private boolean pollingEnabled = true;
    private String inviteFrom;
    private String inviteRoom;
    private String inviteReason;
    private String invitePassword;
    private long requestStart = 0L;
    private long requestTimeout = 10000L;
    private long lastPoll = 0L;
    private long pollInterval = 0L;
    private long lastKeepAlive = 0L;
    private long keepAliveInterval = 0L;
    private boolean keepAliveEnabled = false;
    private Image arrowUpImage;
    private Image arrowDownImage;
    private String oldGroupName;
    private String newGroupName;
    private ScrollingText headline;
    int headlineOffset = 0;
    private String pendingJid = "";
    private String pendingNick = "";
    private String pendingGroup = "";
    private String roomNickname = "";
    private String roomServer = "";
    private String roomName = "";
    private String roomPassword = "";
    private RosterItem currentContact;
    private jabber.datablocks.RosterItem currentItem;
    private ChoiceField chatHistoryChoice;
    private String lastHistoryKey = "";
    private Label historyText;
    private boolean unreadMessages = false;
    private Image messageIcon;
    private boolean alertPending = false;
    private Image alertIcon;
    private boolean phoneFieldHidden = true;
    private Image presenceIcon;
    /**
     * When true, the next entry into 201, 220, 227 or 49/243's target shows a wait popup for one
     * frame and re-enters. The second pass does the work and sets the flag back to true.
     */
    private boolean saving = true;
    private boolean notesLoaded = false;

    /**
     * openChats is created with room for 10 chats and alerts with 30. Soft keys start unbound, and
     * state 0 makes the first frame run the loading step.
     */
    public ChatController(Mabber20 mabber20midlet, KeyCanvas keycanvas)
    {
        instance = this;
        midlet = mabber20midlet;
        canvas = keycanvas;
        openChats = new SelectionList(10, false);
        alerts = new SelectionList(30, true);
        resetSoftKeys();
        drawables = new Widget[64];
        drawablesToRemove = new Widget[64];
        drawableCount = 0;
        removeCount = 0;
        state = 0;
        lastPoll = lastKeepAlive = System.currentTimeMillis();
    }

    public final void run()
    {
        Thread runner = Thread.currentThread(); // each thread's own: a resumed one must not keep an old one running
        // The loop ends as soon as runThread points to another thread or to null (stop, pause). An
        // exception is caught per iteration, so it drops only the rest of that frame.
        while(runner == runThread)
            try {
                if(!paused)
                {
                    long frameStart = System.currentTimeMillis();
                    if(state == 0)
                    {
                        setLoadProgress(0);
                        resetScreen();
                        splashImage = Mabber20.loadImage("/splash.png");
                        soundPlayer = new SoundPlayer(midlet);
                        Mabber20.initFonts(10, 70);
                        loadingLabel = new Label(null, "quillo mobile 2.0\nLoading ...", 0, 120, 17, 128, 160, false, false, true, 0, false);
                        setLoadProgress(80);
                        settings = UserSettings.getInstance();
                        arrowUpImage = Mabber20.loadImage("/arrowup.png");
                        arrowDownImage = Mabber20.loadImage("/arrowdown.png");
                        messageIcon = Mabber20.loadImage("/mailinfo.png");
                        alertIcon = Mabber20.loadImage("/mabberalertinfo.png");
                        setLoadProgress(90);
                        backgroundSprite = new ImageItem("/mainbg1.png", 0, 0, false);
                        leftSoftkeySprite = new ImageItem("/softkeyl.png", 0, 149, false);
                        rightSoftkeySprite = new ImageItem("/softkeyr.png", 74, 149, false);
                        headlineBackground = new ImageItem("/headline_bg.png", 0, 0, false);
                        arrowRightSprite = new ImageItem("/arrowright.png", 118, 122, false);
                        arrowLeftSprite = new ImageItem("/arrowleft.png", 5, 122, false);
                        setLoadProgress(100);
                        // keep the splash screen up for at least two seconds
                        do
                            loadElapsed = System.currentTimeMillis() - frameStart;
                        while(loadElapsed < 2000L);
                        state = 1;
                    }
                    handleInput();
                    for(int i = 0; i < drawableCount; i++)
                        drawables[i].tick();

                    if(mainMenu != null)
                        mainMenu.tick();
                    if(optionsMenu != null)
                        optionsMenu.tick();

                    runStateMachine();
                    if(canvas.isShown())
                    {
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                    // A frame targets 83 ms. For example, a frame that took 50 ms sleeps 33 ms.
                    // With 6 ms or less left the thread only yields, so slow frames are not slowed
                    // further.
                    frameDelay = (int)(83L - (System.currentTimeMillis() - frameStart));
                    if(frameDelay > 6)
                    {
                        Mabber20.sleep(frameDelay);
                        continue;
                    }
                    Thread.yield();
                }
        } catch(Exception exception) { }
    }

    private void handleInput()
    {
        if(!paused)
        {
            int pressed = canvas.takePressedKeys();
            int held = canvas.getHeldKeys();
            // While state 8 waits for a reply, input and polling are frozen. Key presses already
            // taken above are discarded, and incoming stanzas stay queued until the request ends.
            if(state != 8)
            {
                long now;
                // pollInterval is 0, so while polling is on, one incoming stanza and one
                // error-queue entry are handled per frame. Polling runs only on the roster screen
                // and later states (20 and up) or while idle (-1). Screens that set pollingEnabled
                // to false get no stanza-driven state change until they switch it back on.
                if((now = System.currentTimeMillis()) - lastPoll > pollInterval && (state >= 20 || state == -1) && pollingEnabled)
                {
                    processIncoming();
                    pollReceiver();
                    lastPoll = System.currentTimeMillis();
                }
                // The order decides which handler gets a key. The three softkey slots win over
                // everything, then an open popup, then whichever menu is visible, then slots 3 to
                // 5, then scrolling of the chat log or history text, and only then the focus
                // manager. Slots 3 to 5 fire only when their paired bit is not also set in the
                // same mask. A slot holding -1 is unbound and lets the key fall through to the
                // next handler.
                if((pressed & 0x20000000) != 0 && softKeyActions[0] != -1)
                    state = softKeyActions[0];
                else
                if((pressed & 0x40000000) != 0 && softKeyActions[1] != -1)
                    state = softKeyActions[1];
                else
                if((pressed & 0x80000000) != 0 && softKeyActions[2] != -1)
                    state = softKeyActions[2];
                else
                if(popup != null)
                    popup.handleKeys(pressed, held);
                else
                if(optionsMenu != null && optionsMenu.isVisible()){
                    optionsMenu.handleKeys(pressed, held);
                } else if(mainMenu != null && mainMenu.isVisible()){
                    mainMenu.handleKeys(pressed, held);
                }else if(chatMenu != null && chatMenu.isVisible()){
                    chatMenu.handleKeys(pressed, held);
                }else if(closeChatMenu != null && closeChatMenu.isVisible()){
                    closeChatMenu.handleKeys(pressed, held);
                }else if(roomMenu != null && roomMenu.isVisible()){
                    roomMenu.handleKeys(pressed, held);
                } else
                if((pressed & 0x100) != 0 && (pressed & 0x200000) == 0 && softKeyActions[3] != -1)
                    state = softKeyActions[3];
                else
                if((pressed & 4) != 0 && (pressed & 0x100000) == 0 && softKeyActions[4] != -1)
                    state = softKeyActions[4];
                else
                if((pressed & 0x20) != 0 && (pressed & 0x400000) == 0 && softKeyActions[5] != -1)
                    state = softKeyActions[5];
                else
                if(chatLog != null && ((pressed & 2) != 0 && (pressed & 0x40000) == 0 || (pressed & 0x40) != 0 && (pressed & 0x1000000) == 0 || (held & 2) != 0 && (held & 0x40000) == 0 || (held & 0x40) != 0 && (held & 0x1000000) == 0))
                    chatLog.handleKeys(pressed, held);
                else
                if(historyText != null && !chatHistoryChoice.isOpen() && ((pressed & 2) != 0 && (pressed & 0x40000) == 0 || (pressed & 0x40) != 0 && (pressed & 0x1000000) == 0 || (held & 2) != 0 && (held & 0x40000) == 0 || (held & 0x40) != 0 && (held & 0x1000000) == 0))
                    historyText.handleKeys(pressed, held);
                else
                    focusManager.handleKeys(pressed, held);
                if(keepAliveEnabled && (connection != null & now - lastKeepAlive > keepAliveInterval))
                    lastKeepAlive = System.currentTimeMillis();
                removeScheduledDrawables();
            }
        }
    }

    private void pollReceiver(){
        if(state != 8 && connection != null && roster != null && popup == null && errorQueue != null)
            errorQueue.poll();
    }

    private void processIncoming(){
        // Nothing is taken off the queue while a popup is open or before the roster exists, so
        // stanzas wait until the popup is answered. This is also what keeps inviteFrom,
        // inviteRoom, inviteReason and invitePassword intact while the subscription or invitation
        // prompt (232, 235) is on screen, because they are cleared only here.
        if(state != 8 && connection != null && roster != null && popup == null && incomingQueue != null){
            inviteFrom = null;
            inviteRoom = null;
            inviteReason = null;
            invitePassword = null;
            Object stanza;
            if((stanza = incomingQueue.poll()) != null)
            {
                if(stanza instanceof ChatMessage)
                {
                    if(settings.isMessageVibration())
                        soundPlayer.vibrate();
                    if(settings.isMessageSound())
                        soundPlayer.play(0);
                    int nextState = -1;
                    ChatMessage message = (ChatMessage)stanza;
                    String jid = message.getJid();
                    inviteFrom = jid;
                    // A message whose sender equals the user's own server, compared without case,
                    // is shown as a plain popup instead of opening a chat.
                    if(inviteFrom.toLowerCase().equals(settings.getServer().toLowerCase()))
                    {
                        showAlert(message.getBody(), 0, -1, 307, "", "Ok");
                        return;
                    }
                    ChatRoom chatroom = null;
                    RosterItem contact = (RosterItem)roster.findItemByKey(jid);
                    for(int j = 0; openChats != null && j < openChats.size(); j++)
                        if((chatroom = openChats.findByAddress(jid)) != null)
                        {
                            // Mode 0 chats log under the sender's address. Mode 1 (group) chats
                            // log under the resource, which holds the occupant's nickname. A group
                            // message without a body is shown as a subject change.
                            if(chatroom.getMode() == 0)
                                chatroom.appendMessage(message.getBody(), jid);
                            else
                            if(message.getBody() != null)
                                chatroom.appendMessage(message.getBody(), message.getResource());
                            else
                            if(message.getSubject() != null)
                                chatroom.appendMessage((new StringBuffer()).append("hat das Thema ge\u00e4ndert in: \"").append(message.getSubject()).append("\"").toString(), message.getResource());
                            nextState = 226;
                            break;
                        }

                    // No chat is open for this sender yet, so one is opened, labelled with the
                    // roster name when the sender is a contact. When openChats is full the user
                    // gets only the notice, and the message is not kept in any chat.
                    if(chatroom == null)
                    {
                        (chatroom = new ChatRoom(0, jid)).appendMessage(message.getBody(), jid);
                        chatroom.setLabel(contact != null ? contact.getDisplayName() : jid);
                        if(!openChats.add(chatroom))
                        {
                            messageText = (new StringBuffer()).append(chatroom.getLabel()).append(" m\u00f6chte mit dir chatten. ").append("Es k\u00f6nnen aber nicht mehr als ").append(openChats.getCapacity()).append(" Chats gleichzeitig ge\u00f6ffnet werden.").toString();
                            state = 100;
                            return;
                        }
                        nextState = 21;
                    }
                    ChatRoom current;
                    // There are three outcomes. If the chat is already on screen it is refreshed
                    // through 226. If the popup setting is on, the view switches to the chat.
                    // Otherwise the chat stays in the background, the contact is flagged and paint
                    // shows the message icon. A sender not on the roster cannot be flagged, so the
                    // chat is then opened anyway (21 for a new chat, 226 for an existing one).
                    if((current = (ChatRoom)openChats.getCurrent()) != null && current == chatroom && chatLog != null)
                    {
                        nextState = 226;
                        unreadMessages = false;
                    } else
                    if(settings.isMessagePopup())
                    {
                        openChats.setCurrent(chatroom);
                        unreadMessages = false;
                        nextState = 226;
                    } else
                    {
                        if(contact == null)
                        {
                            state = nextState;
                            return;
                        }
                        // keep the chat in the background and flag the contact as unread
                        contact.setFlagged(true);
                        chatroom.setNewMessages(true);
                        unreadMessages = true;
                        nextState = -1;
                    }
                    state = nextState;
                    return;
                }
                if(stanza instanceof Presence)
                {
                    Presence presence = (Presence)stanza;
                    if(!presence.isError())
                    {
                        ChatRoom chatroom = openChats.findByAddress(presence.getJid());
                        RosterItem contact = (RosterItem)roster.findItemByKey(presence.getJid());
                        // Presence for an open group chat updates its occupant list. "unavailable"
                        // removes the nickname, and anything else adds it once.
                        if(chatroom != null && chatroom.getMode() == 1 && presence.getResource() != null)
                        {
                            if(presence.getShow() != null && presence.getShow().equals("unavailable"))
                                chatroom.removeOccupant(presence.getResource());
                            else
                            if(!chatroom.hasOccupant(presence.getResource()))
                                chatroom.addOccupant(presence.getResource());
                            successState = 226;
                        } else
                        if(contact != null || presence.getShow().equals("subscribe"))
                        {
                            // Only contacts already on the roster, or a subscribe request from
                            // anyone, reach updatePresence. For a subscribe it sets successState
                            // to 232, so the check below opens the authorisation prompt.
                            inviteFrom = presence.getJid();
                            updatePresence(inviteFrom, presence.getShow(), presence.getStatus());
                        }
                    }
                    // successState serves as a return value here. updatePresence sets it to -1 (no
                    // screen change) or 232, and the group-chat branch sets it to 226.
                    if(successState != -1)
                        state = successState;
                    return;
                }
                if(stanza instanceof MucMessage)
                {
                    if(settings.isMessageVibration())
                        soundPlayer.vibrate();
                    if(settings.isMessageSound())
                        soundPlayer.play(0);
                    inviteFrom = ((MucMessage)stanza).getFrom();
                    inviteRoom = ((MucMessage)stanza).getTo();
                    inviteReason = ((MucMessage)stanza).getReason();
                    invitePassword = ((MucMessage)stanza).getPassword();
                    int nextState;
                    // Accepting an invitation needs a free chat slot. With all slots in use, the
                    // user gets a notice naming the inviter and the room instead of the prompt.
                    if(!openChats.isFull())
                        nextState = 235;
                    else
                    {
                        messageText = (new StringBuffer()).append(inviteFrom).append(" hat dich in der Raum ").append(inviteRoom).append(" eingeladen. ").append("Es k\u00f6nnen aber nicht mehr als ").append(openChats.getCapacity()).append(" Chats gleichzeitig ge\u00f6ffnet werden.").toString();
                        nextState = 100;
                    }
                    state = nextState;
                    return;
                }
                if(stanza instanceof PubSubMessage)
                {
                    if(settings.isMessageVibration())
                        soundPlayer.vibrate();
                    if(settings.isMessageSound())
                        soundPlayer.play(0);
                    // Each feed entry becomes one alert appended to alerts. The paging states 216
                    // to 218 and the counter text "n/size" work on that list.
                    Vector items = ((PubSubMessage)stanza).getItems();
                    Item alert = null;
                    int count = 0;
                    if(items != null)
                    {
                        Enumeration enumeration = items.elements();
                        while(enumeration.hasMoreElements())
                        {
                            FeedEntry item;
                            if((item = (FeedEntry)enumeration.nextElement()) != null)
                            {
                                alert = new Item();
                                alert.setAuthor(item.getSourceTitle());
                                alert.setTitle(item.getTitle());
                                alert.setBody(item.getContent());
                                alerts.add(alert);
                            }
                        }
                        count++;
                    }
                    if(settings.isMessagePopup())
                    {
                        if(alertText == null && alertEmpty == null)
                        {
                            alertPending = false;
                            if(count == 1)
                                showAlert((new StringBuffer()).append(alert.getAuthor()).append(": ").append(alert.getTitle()).append("\n\n").append(alert.getBody()).toString(), 0, -1, 307, "", "Ok");
                        } else
                        {
                            if(alertEmpty != null || alerts.size() == 2)
                            {
                                alertPending = false;
                                state = 39;
                                return;
                            }
                            if(alertCounter == null)
                                return;
                            alertPending = true;
                            String s = (new StringBuffer()).append(alerts.indexOf(alerts.getCurrent()) + 1).append("/").append(alerts.size()).toString();
                            alertCounter.setText(s);
                        }
                    } else
                    if(alertCounter == null && alertEmpty == null)
                    {
                        alertPending = true;
                    } else
                    {
                        if(alertCounter == null || alertEmpty != null)
                        {
                            alertPending = false;
                            state = 39;
                            return;
                        }
                        alertPending = true;
                        String s = (new StringBuffer()).append(alerts.indexOf(alerts.getCurrent()) + 1).append("/").append(alerts.size()).toString();
                        alertCounter.setText(s);
                    }
                } else
                if(stanza instanceof RosterIq)
                {
                    // roster push from the server
                    Vector items = ((RosterIq)stanza).getItems();
                    if(roster != null)
                    {
                        for(int i = 0; items != null && i < items.size(); i++)
                        {
                            jabber.datablocks.RosterItem item = (jabber.datablocks.RosterItem)items.elementAt(i);
                            RosterItem contact;
                            // An existing contact either disappears from every group it is listed
                            // in ("remove"), or takes the pushed roster data while keeping its
                            // current presence and status text.
                            if((contact = (RosterItem)roster.findItemByKey(item.getJid())) != null && !contact.isGroup())
                            {
                                if(item.getSubscription().equals("remove"))
                                {
                                    Enumeration enumeration = roster.findAll(item.getJid()).elements();
                                    while(enumeration.hasMoreElements())
                                        roster.removeItem((RosterItem)enumeration.nextElement());
                                } else
                                {
                                    item.setStatus(contact.getPresence());
                                    if(contact.getContactData() != null)
                                        item.setStatusText(contact.getContactData().getStatusText());
                                    contact.setContactData(item);
                                }
                            } else
                            if(!item.getSubscription().equals("remove"))
                            {
                                // A new contact starts with status 6 ("Unbekannt") and goes into
                                // its first listed group, which is created if needed, or into
                                // "Unsortiert". When its subscription is "none" or "from", a
                                // subscription request is sent back at once.
                                item.setStatus(6);
                                pendingJid = item.getJid();
                                pendingNick = item.getName() == null ? item.getJid() : item.getName();
                                pendingGroup = "Unsortiert";
                                if(item.getGroups() != null)
                                    pendingGroup = item.getGroups()[0];
                                RosterItem group;
                                if((group = (RosterItem)roster.findItemByKey(pendingGroup)) != null)
                                {
                                    roster.addEntry(group, pendingNick, pendingJid, false, item);
                                } else
                                {
                                    roster.addFolder(pendingGroup, true);
                                    RosterItem newGroup = (RosterItem)roster.findItemByKey(pendingGroup);
                                    roster.addEntry(newGroup, pendingNick, pendingJid, false, item);
                                }
                                if(item != null && item.getSubscription() != null && (item.getSubscription().equals("none") || item.getSubscription().equals("from")))
                                    connection.subscribe(pendingJid, settings.getJid());
                            }
                        }
                    }
                }
            }
        }
    }

    // Builds the screen or performs the action for the current state; states that do not
    // set a follow-up state fall back to -1 (idle).
    private void runStateMachine()
    {
        // One step per frame: run() calls this once per tick after handleInput. A chain such as 3
        // → 11 → 5 → 8 → 4 → 8 → 239 → 8 → 6 → 8 → 7 → 20 therefore spreads the login over many
        // frames, with state 8 spinning until each reply arrives. A state set inside a step is
        // acted on in the next frame, not this one.
        switch(state)
        {
        // First step after loading. It builds the softkey labels and the headline, loads the
        // stored settings and goes to 48, the data-cost hint, which passes on to the login screen.
        case 1:
            pollingEnabled = false;
            leftLabel = new Label(null, null, 0, 147, 17, 50, 10, false, false, false, 0, false);
            rightLabel = new Label("", "", 76, 147, 17, 50, 10, false, false, false, 0, false);
            headline = new ScrollingText("", 0, -2, 128, 16, false);
            headline.setBackgroundVisible(false);
            leftSoftkeySprite.setVisible(false);
            rightSoftkeySprite.setVisible(false);
            focusManager.setVisibleTop(15);
            focusManager.setVisibleBottom(145);
            if(settings.getUsername() != null && settings.getUsername().length() > 0)
                Mabber20.split(settings.getUsername(), '@');
            settings.loadSettings();
            state = 48;
            return;

        // Login screen, and also the landing state after logout, failed requests and resume. Any
        // open connection is logged out first.
        case 2:
        {
            connected = false;
            if(connection != null)
            {
                connection.logout();
                connection = null;
            }
            // loginField is non-null only when returning from an alert on this screen, because
            // clearScreen nulls it. The entered text and choices are then kept, and the widgets
            // are not rebuilt.
            if(loginField == null)
                clearScreen();
            popup = null;
            resetSoftKeys();
            softKeyActions[0] = 220;
            softKeyActions[1] = 3;
            leftLabel.setText("Beenden");
            rightLabel.setText("Login");
            rightSoftkeySprite.setVisible(true);
            leftSoftkeySprite.setVisible(true);
            headline.setText("quillo mobile 2.0");
            showHeadline(true);
            headline.setTextOffset(0);
            if(loginField == null)
            {
                softKeyActions[0] = 220;
                softKeyActions[1] = 3;
                loginField = new Label("Login:", "", 10, 17, 20, 108, 10, true, true, false, 0, true);
                loginField.setText(settings.getUsername());
                passwordField = new Label("Passwort:", "", 10, 69, 20, 108, 10, true, true, false, 5, true);
                // When the password is not to be saved, the stored one is blanked here.
                if(settings != null && settings.isSavePassword())
                    passwordField.setText(settings.getPassword());
                else
                    settings.setPassword("");
                phoneField = new Label("Handynummer:", "", 10, 134, 20, 108, 10, true, true, false, 3, true);
                phoneField.setText(settings.getPhone());
                phoneField.setVisible(false);
                // Preselects the server entry whose text equals "@" plus the stored server. Entry
                // 0 stays selected when none matches.
                int selected = 0;
                if(settings != null)
                {
                    String domain = (new StringBuffer()).append("@").append(settings.getServer()).toString();
                    String[] servers = Mabber20.split("@chat-one.example,@chat-two.example", ',');
                    for(int i = 0; i < servers.length; i++)
                        if(domain.equals(servers[i]))
                            selected = i;
                }
                loginServerChoice = new ChoiceField("@chat-one.example,@chat-two.example", ',', null, 10, 50, 97, 10, selected, 2, 0, true);
                loginServerChoice.setFocused(true);
                loginServerChoice.setActive(true);
                loginServerChoice.setSelected(true);
                // Read by index elsewhere: [0] means save password and [1] means new registration.
                // 223 shows the phone field for [1], and 3 then picks registration over login.
                loginOptions = new CheckGroup("Passwort speichern,Neu anmelden", ',', null, 2, 2, 0, 10, 103, 15, 1, 1, true);
                loginOptions.setChecked(new boolean[] {settings.isSavePassword(), false});
                loginOptions.setActive(true);
                loginOptions.setSelected(true);
                loginOptions.setFocused(true);
            }
            addDrawable(loginField);
            addDrawable(loginServerChoice);
            addDrawable(passwordField);
            addDrawable(loginOptions);
            addDrawable(phoneField);
            focusManager.addElement(loginField);
            focusManager.addElement(loginServerChoice);
            focusManager.addElement(passwordField);
            focusManager.addElement(loginOptions);
            focusManager.setFocusedItem(loginField);
            focusManager.setVisibleTop(17);
            state = 223;
            return;
        }

        // Validates the login form. Registration also needs a phone number of at least 11
        // characters. Login name and password may not contain the non-strict characters of
        // containsIllegalChars. Each failure shows an alert whose Ok returns to 2 with the entries
        // kept.
        case 3:
            if(loginField != null && !isBlank(loginField.getText()) && passwordField != null && !isBlank(passwordField.getText()))
            {
                if(loginOptions.getChecked()[1])
                {
                    if(phoneField == null || isBlank(phoneField.getText()))
                    {
                        showAlert("Bei neuer Anmeldung wird Deine Telefonnummer ben\u00f6tigt! Nur so k\u00f6nnen wir dir per SMS einen Link zuschicken, mit dem du deinen Account freizuschalten kannst.", 3, -1, 2, null, "Ok");
                        break;
                    }
                    if(phoneField.getText().length() < 11)
                    {
                        showAlert("Bitte gib eine g\u00fcltige Handynummer ein! Nur so k\u00f6nnen wir dir per SMS einen Link zuschicken, mit dem du deinen Account freizuschalten kannst.", 3, -1, 2, null, "Ok");
                        break;
                    }
                }
                if(loginField.getText() != null && containsIllegalChars(loginField.getText(), false))
                {
                    showAlert("Die Zeichen < > / @ : ' \" & sind im Loginnamen nicht erlaubt", 2, -1, 2, "", "Ok");
                    break;
                }
                if(passwordField.getText() != null && containsIllegalChars(passwordField.getText(), false))
                {
                    showAlert("Die Zeichen < > / @ : ' \" & sind im Passwort nicht erlaubt", 2, -1, 2, "", "Ok");
                    break;
                }
                try
                {
                    settings.setUsername(loginField.getText());
                    // Server entries begin with "@", so substring(1) stores the bare domain, e.g.
                    // "@host" becomes "host".
                    settings.setServer(loginServerChoice.getSelectedItem().substring(1));
                    settings.setPassword(passwordField.getText());
                    settings.setPhone(phoneField.getText());
                    settings.setSavePassword(loginOptions.getChecked()[0]);
                    settings.saveSettings();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                // Both paths first open the socket in 11. successState then picks the next step:
                // 240 registers, 5 starts the stream and then logs in.
                if(loginOptions.getChecked()[1])
                    successState = 240;
                else
                    successState = 5;
                state = 11;
                return;
            }
            showAlert("Bitte Username und Passwort eingeben!", 3, -1, 2, "", "Ok");
            break;

        // Sends the login and waits up to 100 s for reply 1104. Without a connection or the form
        // fields it goes back to the login screen.
        case 4:
            requestStart = System.currentTimeMillis();
            if(connection != null && loginField != null && passwordField != null)
            {
                connection.login(loginField.getText(), passwordField.getText(), "mmc");
                state = 8;
                requestTimeout = 100000L;
                successState = 239;
                errorState = 2;
                expectedReply = 1104;
                return;
            }
            state = 2;
            return;

        // Opens the stream and waits up to 60 s for the stream header (1106). A timeout goes to
        // 402, the "no connection" alert.
        case 5:
            if(connection != null)
            {
                requestStart = System.currentTimeMillis();
                connection.connect();
                state = 8;
                successState = 4;
                errorState = 2;
                timeoutState = 402;
                requestTimeout = 60000L;
                expectedReply = 1106;
                return;
            }
            state = 2;
            return;

        // A non-negative getConnectionState result is taken as the keep-alive interval in seconds,
        // e.g. 30 gives 30000 ms. A negative result switches keep-alive off. The roster request
        // then gets up to 300 s.
        case 6:
            updateAlertText("Deine Kontaktliste wird vom Server abgerufen ...");
            if(connection != null)
            {
                int keepAliveSeconds;
                if((keepAliveSeconds = connection.getConnectionState()) >= 0)
                {
                    keepAliveInterval = keepAliveSeconds * 1000;
                    keepAliveEnabled = true;
                } else
                {
                    keepAliveEnabled = false;
                }
                requestStart = System.currentTimeMillis();
                connection.requestRoster(settings.getJid());
                state = 8;
                requestTimeout = 300000L;
                successState = 7;
                errorState = 2;
                expectedReply = 1101;
                return;
            }
            state = 4;
            return;

        // Sends the stored presence and status text, then goes straight to the roster screen
        // without waiting for a reply.
        case 7:
            updateAlertText("Status wird an den Server \u00fcbermittelt ...");
            if(connection != null)
            {
                connection.setStatus(presenceName(settings.getPresence()), settings.getStatusMessage());
                state = 20;
                return;
            }
            state = 4;
            return;

        // A request is issued by setting expectedReply, successState, errorState, timeoutState,
        // requestTimeout and requestStart, then state 8. Pairings used below: 1100 notes, 1101
        // roster, 1103 roster add, change or remove, 1104 login, 1105 requestSupplAuth, 1106
        // stream header after connect, 1107 room presence, 1108 registration, 1109 room discovery.
        // A reply that matches none of them is taken off the queue and dropped, and the wait goes
        // on.
        case 8:
            // waiting for the reply to the last request, an error or the timeout
            if(replyQueue != null && !replyQueue.isEmpty())
            {
                Object reply;
                if((reply = replyQueue.poll()) != null)
                {
                    // Notes are attached only to contacts already on the roster, and notes for
                    // other addresses are dropped. notesLoaded keeps 9 from fetching them again
                    // during this login.
                    if(expectedReply == 1100 && reply instanceof NotesIq)
                    {
                        notesLoaded = true;
                        Vector notes;
                        if((notes = ((NotesIq)reply).getNotes()) != null && !notes.isEmpty())
                        {
                            for(int i = 0; i < notes.size(); i++)
                            {
                                String jid;
                                RosterItem contact;
                                if((jid = ((RosterNote)notes.elementAt(i)).getJid()) != null && (contact = (RosterItem)roster.findItemByKey(jid)) != null)
                                    contact.setNote((RosterNote)notes.elementAt(i));
                            }
                        }
                        state = successState;
                        clearTimeout();
                        return;
                    }
                    if(expectedReply == 1106 && reply instanceof StreamHeader)
                    {
                        state = successState;
                        clearTimeout();
                        return;
                    }
                    // A login error arriving on the reply queue skips every branch below. It is
                    // consumed here, and the wait continues until the error queue or the timeout
                    // ends it.
                    if(expectedReply != 1104 || !(reply instanceof ErrorIq))
                    {
                        // Joining and leaving a room both wait for 1107. "unavailable" means the
                        // room was left, so its chat is removed. Any other presence opens the room
                        // as a mode 1 chat, unless it is already open, and makes it current. A
                        // full openChats list turns this into the capacity notice.
                        if(expectedReply == 1107 && reply instanceof Presence)
                        {
                            Presence presence = (Presence)reply;
                            ChatRoom chatroom = openChats.findByAddress(presence.getJid());
                            int nextState;
                            if(presence.getShow().equals("unavailable"))
                            {
                                if(chatroom != null)
                                    openChats.remove(chatroom);
                                nextState = successState;
                            } else
                            {
                                boolean added = true;
                                if(chatroom == null)
                                {
                                    ChatRoom room = new ChatRoom(1, presence.getJid());
                                    room.setNickname(presence.getResource());
                                    if(added = openChats.add(room))
                                        openChats.setCurrent(room);
                                }
                                if(added)
                                {
                                    nextState = successState;
                                } else
                                {
                                    messageText = (new StringBuffer()).append("Es k\u00f6nnen nicht mehr als ").append(openChats.getCapacity()).append(" Chats gleichzeitig ge\u00f6ffnet werden.").toString();
                                    nextState = 100;
                                }
                            }
                            state = nextState;
                            clearTimeout();
                            return;
                        }
                        if(expectedReply == 1103 && reply instanceof ResultIq)
                        {
                            state = successState;
                            clearTimeout();
                            return;
                        }
                        if(expectedReply == 1105 && reply instanceof ResultIq)
                        {
                            state = successState;
                            clearTimeout();
                            return;
                        }
                        if(expectedReply == 1104 && reply instanceof ResultIq)
                        {
                            state = successState;
                            clearTimeout();
                            return;
                        }
                        // Registration succeeded, and the alert's Ok goes to 246, which switches
                        // the form back to plain login. successState is not read for 1108. break
                        // leaves state 8 without clearTimeout.
                        if(expectedReply == 1108 && reply instanceof ResultIq)
                        {
                            showAlert("Dein Account wurde erfolgreich registriert! Bitte best\u00e4tige den Link in der nun folgenden SMS, um deinen Account freizuschalten.", 1, -1, 246, null, "Ok");
                            break;
                        }
                        if(expectedReply == 1108 && reply instanceof ErrorIq)
                        {
                            // An existing username gets its own message. Any other registration
                            // error is reported as a failed connection (402).
                            if(((ErrorIq)reply).getCondition().equals("register-user-exists"))
                            {
                                showAlert("Fehler bei der Registrierung aufgetreten - Username bereits vergeben!", 2, -1, 2, null, "Ok");
                                break;
                            }
                            state = 402;
                            clearTimeout();
                            return;
                        }
                        // The roster is built once per login. A roster reply when one already
                        // exists ends in errorState.
                        if(expectedReply == 1101 && reply instanceof RosterIq)
                        {
                            Vector items = ((RosterIq)reply).getItems();
                            if(roster == null)
                            {
                                roster = new TreeList(10, 15, false);
                                for(int i = 0; items != null && i < items.size(); i++)
                                {
                                    jabber.datablocks.RosterItem item = (jabber.datablocks.RosterItem)items.elementAt(i);
                                    String[] groups = item.getGroups();
                                    // A contact without groups goes into "Unsortiert". A contact
                                    // with several groups gets one entry per group, all built from
                                    // the same roster data object.
                                    int groupCount = groups == null ? 1 : groups.length;
                                    for(int j = 0; j < groupCount; j++)
                                    {
                                        String group = groups != null ? groups[j] : "Unsortiert";
                                        item.setStatus(6);
                                        RosterItem groupItem;
                                        if((groupItem = roster.findItemByName(group)) != null)
                                            roster.addEntry(groupItem, item.getName(), item.getJid(), false, item);
                                        else
                                            roster.addEntry(roster.addFolder(group, true), item.getName(), item.getJid(), false, item);
                                    }
                                }
                                // "Unsortiert" always exists after this, as the fallback group for
                                // new contacts (205) and the group that 26 and 211 refuse to
                                // delete or rename.
                                if(roster.findItemByKey("Unsortiert") == null)
                                    roster.addFolder("Unsortiert", true);
                                // All groups start collapsed, with the first row selected.
                                for(int i = 0; i < roster.getCount(); i++)
                                    ((RosterItem)roster.getItemAt(i)).collapse();
                                roster.selectIndex(0);
                                // Above the contact limit, state is set to -1 and the alert shown.
                                // Its Ok continues to successState, which is read here before
                                // clearTimeout clears it.
                                if(roster.isLimitReached())
                                {
                                    state = -1;
                                    showAlert("Mit quillo mobile k\u00f6nnen nur maximal 150 Kontakte verwaltet werden", 3, -1, successState, "", "Ok");
                                } else
                                {
                                    state = successState;
                                }
                                clearTimeout();
                                return;
                            }
                            state = errorState;
                            clearTimeout();
                            return;
                        }
                        // Room names are joined with commas for a ChoiceField. With no rooms the
                        // text becomes the literal "Keine Räume offen", which routes to 46 (create
                        // a room) instead of successState. 46 compares against the same literal,
                        // so both must stay equal.
                        if(expectedReply == 1109 && reply instanceof DiscoItemsIq)
                        {
                            Enumeration enumeration = ((DiscoItemsIq)reply).getItems().elements();
                            StringBuffer buffer = new StringBuffer();
                            while(enumeration.hasMoreElements())
                            {
                                buffer.append(((DiscoItem)enumeration.nextElement()).getName());
                                buffer.append(",");
                            }
                            if(buffer.length() > 0)
                            {
                                buffer.deleteCharAt(buffer.length() - 1);
                                roomListText = buffer.toString();
                            } else
                            {
                                roomListText = "Keine R\u00e4ume offen";
                            }
                            state = !roomListText.equals("Keine R\u00e4ume offen") ? successState : 46;
                            clearTimeout();
                            popup = null;
                            return;
                        }
                    }
                }
            } else
            if(errorQueue != null & !errorQueue.isEmpty())
            {
                if(settings.isMessageVibration())
                    soundPlayer.vibrate();
                if(settings.isMessageSound())
                    soundPlayer.play(0);
                Object error;
                if((error = errorQueue.poll()) != null && error instanceof ErrorIq)
                {
                    ErrorIq errorReply = (ErrorIq)error;
                    // Auth errors get their own messages: during login (1104) the account is
                    // unknown or not yet activated, and during requestSupplAuth (1105) the
                    // subscription has run out. Both alerts return to the login screen.
                    if(expectedReply == 1104 && errorReply.getErrorType().toLowerCase().equals("auth"))
                    {
                        showAlert("Entweder ist dein Username oder Passwort unbekannt oder dein Account ist noch nicht freigeschaltet! F\u00fcr die Freischaltung musst du einen Link \u00f6ffnen. Den Link findest Du in der SMS, die du nach der Registrierung bei chat-one.example bekommen hast.", 2, -1, 2, null, "Ok");
                        break;
                    }
                    if(expectedReply == 1105 && errorReply.getErrorType().toLowerCase().equals("auth"))
                    {
                        showAlert("Dein Abonnement f\u00fcr Quillo ist abgelaufen. Auf der Webseite www.chat-one.example kannst du es verl\u00e4ngern.", 2, -1, 2, null, "Ok");
                        break;
                    }
                    if(expectedReply == 1107 && error instanceof ErrorIq)
                    {
                        ErrorIq roomError = (ErrorIq)error;
                        messageText = "Der Gruppenchatraum konnte nicht ge\u00f6ffnet werden!";
                        messageTitle = "Gruppenchat betreten";
                        // The error code is parsed as an integer. A code outside this list keeps
                        // the generic message set just above.
                        switch(Integer.parseInt(roomError.getCode()))
                        {
                        case 401:
                            messageText = "Das angegebene Passwort ist falsch!";
                            break;
                        case 403:
                            messageText = "Du wurdest aus diesem Raum ausgeschlossen!";
                            break;
                        case 404:
                            messageText = "Der Raum ist gerade blockiert!";
                            break;
                        case 407:
                            messageText = "Diesen Raum d\u00fcrfen nur autorisierte Mitglieder betreten!";
                            break;
                        case 409:
                            messageText = "Der Nickname wird bereits verwendet!";
                            break;
                        case 503:
                            messageText = "Der Raum ist leider bereits voll!";
                            break;
                        default:
                            break;
                        }
                        state = 100;
                        clearTimeout();
                        return;
                    }
                }
            }
            // The timeout applies only while requestTimeout is positive. clearTimeout sets it to
            // 0, which stops a finished request from firing later. Requests that never set
            // timeoutState (login, requestSupplAuth, roster, registration) use the 0 left by
            // clearTimeout, so their timeout sends the machine back to state 0, the loading step.
            if(requestTimeout > 0L && System.currentTimeMillis() - requestStart > requestTimeout)
            {
                popup = null;
                state = timeoutState;
                clearTimeout();
                return;
            }
            // Staying in state 8 also keeps handleInput from reading keys or polling. The only
            // ways out are a matching reply, the error branches or the timeout.
            state = 8;
            return;

        // Notes are fetched once per login before the note editor (27) opens, and later visits go
        // straight to 27. Without a connection this state repeats every frame.
        case 9:
        {
            pollingEnabled = false;
            int nextState;
            if(connection != null)
            {
                if(!notesLoaded)
                {
                    showAlert("Die Notizen zu den Kontakten werden abgerufen ...", 0, -1, -1, "", "");
                    requestStart = System.currentTimeMillis();
                    connection.requestNotes();
                    state = 8;
                    expectedReply = 1100;
                    requestTimeout = 300000L;
                    successState = 27;
                    errorState = 2;
                    timeoutState = 2;
                    return;
                }
                nextState = 27;
            } else
            {
                nextState = 9;
            }
            state = nextState;
            return;
        }

        case 10:
            connection.subscribe(roster.getSelected().getJid(), settings.getJid());
            messageText = " Deine Authorisierungs-\nanfrage wurde gesendet.";
            state = 100;
            return;

        // Opens the socket to the stored server on port 5222 and takes its reply, incoming and
        // error queues. successState was set by 3. Polling stays off until the roster screen
        // switches it on.
        case 11:
        {
            pollingEnabled = false;
            showAlert("Verbindung zum Server wird aufgebaut ...", 4, -1, -1, "", "");
            String host = "chat-one.example";
            if(settings != null)
                host = settings.getServer();
            else
            if(loginServerChoice != null)
                host = loginServerChoice.getSelectedItem().substring(1);
            connection = new JabberClient((byte)1, host, 5222);
            int nextState;
            if(connection != null)
            {
                replyQueue = connection.getReplyQueue();
                incomingQueue = connection.getIncomingQueue();
                errorQueue = connection.getErrorQueue();
                nextState = successState;
            } else
            {
                nextState = 2;
            }
            state = nextState;
            return;
        }

        // Roster screen, the hub most actions return to. Menus are built on the first visit and
        // kept until logout (clearMenus). Each code array maps the entries, in order, to the state
        // they start, so labels and codes must keep the same order.
        case 20:
        {
            connected = true;
            pollingEnabled = true;
            splashImage = null;
            chatHistoryChoice = null;
            historyText = null;
            clearScreen();
            headline.setTextOffset(10);
            softKeyActions[0] = 301;
            softKeyActions[1] = 300;
            softKeyActions[3] = 214;
            ScrollingText statusLine = new ScrollingText("", 14, -2, 108, 14, false);
            statusLine.setText(settings.getStatusMessage());
            statusLine.setBackgroundVisible(false);
            statusLine.setAlignment(1);
            addDrawable(statusLine);
            leftLabel.setText("Men\u00fc");
            rightLabel.setText("Aktionen");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            // With no status text the headline shows the presence name. Indices 0 to 6 match the
            // values updatePresence produces.
            String title;
            if(settings.getStatusMessage().equals(""))
            {
                switch(settings.getPresence())
                {
                case 0:
                    title = "Online";
                    break;
                case 1:
                    title = "Gespr\u00e4chig";
                    break;
                case 2:
                    title = "Nicht erreichbar";
                    break;
                case 3:
                    title = "L\u00e4nger nicht erreichbar";
                    break;
                case 4:
                    title = "Bitte nicht st\u00f6ren";
                    break;
                case 5:
                    title = "Offline";
                    break;
                case 6:
                    title = "Unbekannt";
                    break;
                default:
                    title = "";
                    break;
                }
            } else
            {
                title = settings.getStatusMessage();
            }
            headline.setText(title);
            showHeadline(true);
            presenceIcon = Mabber20.loadImage(settings.getPresenceIcon());
            if(groupMenu == null)
            {
                groupMenu = new Picker("/iconhigh.png", "/icon_switch_chat.png,/icon_grpcht.png,/icon_edit.png,/icon_addgrp.png,/icon_delgrp.png,/icon_addusr.png", null, '\0', new String[] {
                    "Offene Chats", "Gruppenchat betreten", "Gruppe umbenennen", "Neue Gruppe erstellen", "Gruppe l\u00f6schen", "Kontakt hinzuf\u00fcgen"
                }, null, 1, 6, 7, 4, 0, 0, 115, -6, 115, 20, 0, 0, 1, false, true, null, 9019325);
                groupMenu.setCodes(new int[] {34, 28, 42, 25, 26, 24});
                groupMenu.setFocused(true);
            }
            if(contactMenu == null)
            {
                contactMenu = new Picker("/iconhigh.png", "/icon_startchat.png,/icon_grpcht.png,/icon_history.png,/icon_edit.png,/icon_delusr.png,/icon_movusr.png,/icon_auth.png,/icon_view_state_msg.png,/icon_usrnote.png,/icon_switch_chat.png", null, '\0', new String[] {
                    "Chat starten", "Gruppenchat betreten", "Chat History", "Kontakt umbenennen", "Kontakt l\u00f6schen", "Kontakt verschieben", "Kontakt (erneut) nach Autorisierung fragen", "Statustext anschauen", "Notiz zu Kontakt", "Offene Chats"
                }, null, 1, 10, 8, 5, 0, 0, 115, -26, 115, 20, 0, 0, 1, false, true, null, 9019325);
                contactMenu.setCodes(new int[] {214, 28, 49, 42, 36, 203, 10, 29, 9, 34});
                contactMenu.setFocused(true);
            }
            if(mainMenu == null)
            {
                mainMenu = new Picker("/iconhigh.png", "/icon_switch_chat.png,/icon_status.png,/icon_edit_status_msg.png,/icon_settings.png,/icon_stats.png,/icon_info_.png,/icon_logout_.png,/icon_exit_.png,/icon_help.png,/icon_pubsub.png", null, '\0', new String[] {
                    "Offene Chats", "Eigenen Status \u00e4ndern", "Eigenen Statustext \u00e4ndern", "Einstellungen", "Datenverbrauch", "Info", "Abmelden", "Beenden", "Hilfe", "Quillo Alerts"
                }, null, 1, 10, 8, 5, 0, 0, 115, -26, 115, 20, 0, 0, 1, false, true, null, 9019325);
                mainMenu.setCodes(new int[] {34, 20, 30, 22, 38, 31, 40, 41, 44, 39});
                // Every entry of the status submenu goes to 208, which reads the chosen index (0
                // to 4) as the new presence.
                mainMenu.addChild(new int[] {208, 208, 208, 208, 208}, "/icon_online.png,/icon_talktalk.png,/icon_afk.png,/icon_ext_away.png,/icon_dnd.png", new String[] {
                    "Online", "Gespr\u00e4chig", "Nicht erreichbar", "L\u00e4nger nicht erreichbar", "Bitte nicht st\u00f6ren"
                }, 1);
                mainMenu.setFocused(true);
            }
            addDrawable(roster);
            rightSoftkeySprite.setVisible(true);
            leftSoftkeySprite.setVisible(true);
            roster.setFocused(true);
            roster.setActive(true);
            roster.setSelected(true);
            focusManager.addElement(roster);
            focusManager.setFocusedItem(roster);
            focusManager.setVisibleTop(15);
            focusManager.setVisibleBottom(145);
            backToRoster = true;
            break;
        }

        // Chat screen for the current entry of openChats. An existing chatLog means the screen is
        // already up, so the log and the typed text are kept. Only the softkeys, the headline and
        // the chat menu are rebuilt.
        case 21:
        {
            popup = null;
            if(chatLog == null)
                clearScreen();
            resetSoftKeys();
            softKeyActions[0] = 306;
            softKeyActions[1] = 302;
            leftLabel.setText("Zur\u00fcck");
            rightLabel.setText("Optionen");
            softKeyActions[3] = 224;
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            ChatRoom chatroom = (ChatRoom)openChats.getCurrent();
            headline.setText((new StringBuffer()).append("\u00b2").append(chatroom.getLabel()).toString());
            showHeadline(true);
            headline.setTextOffset(0);
            if(chatLog == null)
            {
                chatLog = new Label(null, chatroom.getLog(), 10, 22, 20, 108, 92, true, false, true, 0, false);
                chatLog.scrollToEnd();
                chatInputField = new Label(null, "", 10, 128, 20, 108, 10, true, true, false, 0, false);
            }
            // The chat menu depends on the mode: group chats get the extra invite entry.
            createChatMenu(chatroom);
            if(closeChatMenu == null)
            {
                closeChatMenu = new Picker(null, null, "Schlie\u00dfen,Minimieren", ',', null, new int[] {251, 216, 198}, 0, 2, 2, 2, 0, 0, 129, 5, 129, 15, 0, 0, 1, false, false, null, -1);
                // 227 closes and saves the chat. 20 returns to the roster and leaves the chat
                // open.
                closeChatMenu.setCodes(new int[] {227, 20});
                closeChatMenu.setFocused(true);
            }
            addDrawable(chatLog);
            addDrawable(chatInputField);
            focusManager.addElement(chatLog);
            focusManager.addElement(chatInputField);
            focusManager.setFocusedItem(chatInputField);
            focusManager.setVisibleTop(22);
            backToRoster = false;
            break;
        }

        case 22:
        {
            clearScreen();
            softKeyActions[0] = 20;
            softKeyActions[1] = 207;
            leftLabel.setText("Zur\u00fcck");
            rightLabel.setText("Speichern");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            headline.setText("Einstellungen");
            showHeadline(true);
            headline.setTextOffset(0);
            settingsOptions = new CheckGroup("Nachrichten-PopUp,Sound,Passwort speichern,Vibration,Hinweistext anzeigen", ',', null, 5, 5, 0, 10, 20, 20, 1, 1, false);
            settingsOptions.setChecked(new boolean[] {settings.isMessagePopup(), settings.isMessageSound(), settings.isSavePassword(), settings.isMessageVibration(), settings.isShowHint()});
            settingsOptions.setActive(true);
            settingsOptions.setSelected(true);
            settingsOptions.setFocused(true);
            addDrawable(settingsOptions);
            focusManager.addElement(settingsOptions);
            focusManager.setFocusedItem(settingsOptions);
            focusManager.setVisibleTop(20);
            break;
        }

        // Chat history viewer. It returns with state 23, so it runs every frame but reloads the
        // text only when the choice's text changes. 238 nulls chatHistoryChoice to force a
        // rebuild.
        case 23:
            headline.setText("Chat History");
            showHeadline(true);
            headline.setTextOffset(0);
            if(chatHistoryChoice == null)
            {
                clearScreen();
                lastHistoryKey = "";
                softKeyActions[0] = 20;
                leftLabel.setText("Zur\u00fcck");
                leftSoftkeySprite.setVisible(true);
                String[] keys;
                if((keys = ChatRoom.loadIndex(roster.getSelected().getJid())).length == 0)
                {
                    resetSoftKeys();
                    softKeyActions[0] = 20;
                    leftLabel.setText("Zur\u00fcck");
                    leftSoftkeySprite.setVisible(true);
                    rightLabel.setText("");
                    rightSoftkeySprite.setVisible(false);
                    chatHistoryChoice = new ChoiceField("Keine Eintr\u00e4ge", ',', null, 10, 17, 96, 10, 0, 5, 0, true);
                } else
                {
                    softKeyActions[0] = 20;
                    leftLabel.setText("Zur\u00fcck");
                    leftSoftkeySprite.setVisible(true);
                    softKeyActions[1] = 243;
                    rightSoftkeySprite.setVisible(true);
                    rightLabel.setText("L\u00f6schen");
                    // each key is the date followed by the record id
                    StringBuffer labels = new StringBuffer();
                    StringBuffer values = new StringBuffer();
                    for(int i = 0; i < keys.length; i++)
                    {
                        // Each index key is the date, as long as currentDate() makes it, followed
                        // by the record id. The date part becomes the label, and the id becomes
                        // the item value later passed to loadRecord.
                        labels.append((new StringBuffer()).append(keys[i].substring(0, Mabber20.currentDate().length())).append(",").toString());
                        values.append((new StringBuffer()).append(keys[i].substring(Mabber20.currentDate().length(), keys[i].length())).append(",").toString());
                    }
                    chatHistoryChoice = new ChoiceField(labels.toString(), ',', null, 10, 17, 96, 10, 0, 5, 0, true);
                    chatHistoryChoice.setItems(values.toString(), ',');
                }
                addDrawable(chatHistoryChoice);
            }
            if(!lastHistoryKey.equals(chatHistoryChoice.getText()) && !"Keine Eintr\u00e4ge".equals(chatHistoryChoice.getText()))
            {
                lastHistoryKey = chatHistoryChoice.getText();
                String text = ChatRoom.loadRecord(roster.getSelected().getJid(), Integer.valueOf(chatHistoryChoice.getSelectedItem()).intValue());
                historyText = new Label("", text, 10, 35, 20, 108, 80, true, false, true, 0, true);
                historyText.setActive(true);
                addDrawable(historyText);
                focusManager.addElement(historyText);
            }
            focusManager.addElement(chatHistoryChoice);
            focusManager.setFocusedItem(chatHistoryChoice);
            focusManager.setVisibleTop(17);
            state = 23;
            return;

        // Add-contact form, kept across its validation alerts like the login form. The server list
        // shows at most 3 rows. A selected group on the roster is preselected, otherwise group 0.
        case 24:
            if(roster.isLimitReached())
            {
                showAlert("Mit quillo mobile k\u00f6nnen nur maximal 150 Kontakte verwaltet werden", 3, -1, 20, "", "Ok");
                return;
            }
            if(usernameField == null)
                clearScreen();
            popup = null;
            softKeyActions[0] = 20;
            softKeyActions[1] = 205;
            leftLabel.setText("Zur\u00fcck");
            rightLabel.setText("Hinzuf\u00fcgen");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            headline.setText("Kontakt hinzuf\u00fcgen");
            showHeadline(true);
            headline.setTextOffset(0);
            if(usernameField == null)
            {
                usernameField = new Label("Username:", "", 10, 15, 20, 108, 10, true, true, false, 0, true);
                String[] servers = Mabber20.split("@chat-one.example,@chat-two.example", ',');
                serverChoice = new ChoiceField("@chat-one.example,@chat-two.example", ',', "Server", 10, 48, 96, 10, 0, servers.length > 3 ? 3 : servers.length, 0, true);
                nicknameField = new Label("Nickname (Alias)", "", 10, 81, 20, 108, 10, true, true, false, 0, true);
                String[] groups = roster.getTitles();
                StringBuffer buffer = new StringBuffer();
                int selected = 0;
                currentContact = roster.getSelected();
                for(int i = 0; i < groups.length; i++)
                {
                    buffer.append(groups[i]);
                    if(i < groups.length - 1)
                        buffer.append(",");
                    if(currentContact.getDisplayName().equals(groups[i]))
                        selected = i;
                }
                groupChoice = new ChoiceField(buffer.toString(), ',', "Gruppe", 10, 116, 96, 10, selected, 2, 1, true);
                addDrawable(usernameField);
                addDrawable(serverChoice);
                addDrawable(nicknameField);
                addDrawable(groupChoice);
                focusManager.addElement(usernameField);
                focusManager.addElement(serverChoice);
                focusManager.addElement(nicknameField);
                focusManager.addElement(groupChoice);
                focusManager.setFocusedItem(usernameField);
            }
            focusManager.setVisibleTop(15);
            break;

        case 25:
        {
            if(groupNameField == null)
                clearScreen();
            popup = null;
            softKeyActions[0] = 20;
            softKeyActions[1] = 204;
            leftLabel.setText("Zur\u00fcck");
            rightLabel.setText("Speichern");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            headline.setText("Neue Gruppe erstellen");
            showHeadline(true);
            headline.setTextOffset(0);
            if(groupNameField == null)
                groupNameField = new Label("Neue Gruppe erstellen", "", 10, 40, 20, 108, 10, true, true, false, 0, true);
            addDrawable(groupNameField);
            focusManager.addElement(groupNameField);
            focusManager.setFocusedItem(groupNameField);
            focusManager.setVisibleTop(40);
            break;
        }

        // The fallback group is refused before any screen is built.
        case 26:
        {
            clearScreen();
            String group;
            if((group = roster.getSelected().getDisplayName()).equals("Unsortiert"))
            {
                messageText = "Die Gruppe >Unsortiert< kann leider nicht gel\u00f6scht werden.";
                messageTitle = "Gruppe l\u00f6schen";
                state = 100;
                return;
            }
            softKeyActions[0] = 20;
            softKeyActions[1] = 213;
            rightLabel.setText("Ja");
            leftLabel.setText("Nein");
            rightSoftkeySprite.setVisible(true);
            leftSoftkeySprite.setVisible(true);
            headline.setText("Gruppe l\u00f6schen");
            showHeadline(true);
            headline.setTextOffset(0);
            addDrawable(new Label(null, (new StringBuffer()).append("Soll die Gruppe >").append(group).append("< wirklich gel\u00f6scht werden?").toString(), 10, 30, 17, 108, 100, false, false, true, 0, true));
            addDrawable(leftLabel);
            addDrawable(rightLabel);
            focusManager.setVisibleTop(30);
            break;
        }

        case 27:
        {
            popup = null;
            String note = "";
            String jid = "";
            if(roster != null)
            {
                RosterItem contact;
                if((contact = roster.getSelected()) != null)
                {
                    if(contact.getNote() != null)
                        note = contact.getNote().getBody();
                    jid = contact.getJid();
                } else
                {
                    note = "";
                }
            }
            clearScreen();
            softKeyActions[0] = 20;
            softKeyActions[1] = 206;
            leftLabel.setText("Zur\u00fcck");
            rightLabel.setText("Speichern");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            headline.setText("Notiz zu Kontakt");
            showHeadline(true);
            headline.setTextOffset(0);
            ScrollingText jidLine = new ScrollingText(jid, 10, 20, 108, 15, false);
            addDrawable(jidLine);
            jidLine.setWrapping(false);
            jidLine.setText(jid);
            if(noteField == null)
            {
                noteField = new Label(null, note, 10, 40, 20, 108, 75, true, true, true, 0, false);
                addDrawable(noteField);
            } else
            {
                noteField.setText(note);
            }
            noteField.setActive(true);
            noteField.setFocused(true);
            focusManager.addElement(noteField);
            focusManager.setFocusedItem(noteField);
            focusManager.setVisibleTop(20);
            break;
        }

        // First step of a group chat: nickname and conference server. 308 toggles roomMenu, whose
        // two entries both lead to 231. 231 branches on the selected index: 0 (new room) goes to
        // 46, 1 (existing room) to 241.
        case 28:
        {
            roomListText = null;
            if(chatNicknameField == null)
                clearScreen();
            popup = null;
            softKeyActions[0] = 20;
            softKeyActions[1] = 308;
            leftLabel.setText("Zur\u00fcck");
            rightLabel.setText("Weiter");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            headline.setText("Gruppenchat erstellen");
            showHeadline(true);
            headline.setTextOffset(0);
            if(chatNicknameField == null)
                chatNicknameField = new Label("Nickname:", "", 10, 32, 20, 108, 10, true, true, false, 0, true);
            if(conferenceServerChoice == null)
                conferenceServerChoice = new ChoiceField("conference.chat-one.example,conference.chat-two.example", ',', "Server", 10, 67, 96, 10, 0, 2, 0, true);
            if(roomMenu == null)
            {
                roomMenu = new Picker(null, null, "Neuen Raum erstellen,Offenen Raum betreten", ',', null, new int[] {251, 216, 198}, 0, 2, 2, 2, 0, 9, 118, 14, 119, 15, 0, 0, 1, false, false, null, -1);
                roomMenu.setCodes(new int[] {231, 231});
                roomMenu.setFocused(true);
            }
            addDrawable(chatNicknameField);
            addDrawable(conferenceServerChoice);
            focusManager.addElement(chatNicknameField);
            focusManager.addElement(conferenceServerChoice);
            focusManager.setFocusedItem(chatNicknameField);
            focusManager.setVisibleTop(32);
            break;
        }

        case 29:
        {
            clearScreen();
            softKeyActions[1] = 20;
            rightLabel.setText("Ok");
            rightSoftkeySprite.setVisible(true);
            headline.setText("Statustext anschauen");
            showHeadline(true);
            headline.setTextOffset(0);
            Widget statusView = new Label(null, roster.getSelected().getStatusText(), 10, 20, 20, 108, 90, true, false, true, 0, true);
            statusView.setActive(true);
            statusView.setSelected(true);
            statusView.setFocused(true);
            addDrawable(statusView);
            focusManager.addElement(statusView);
            focusManager.setFocusedItem(statusView);
            focusManager.setVisibleTop(10);
            break;
        }

        case 30:
        {
            clearScreen();
            softKeyActions[0] = 20;
            softKeyActions[1] = 230;
            leftLabel.setText("Zur\u00fcck");
            rightLabel.setText("Speichern");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            headline.setText("Statustext \u00e4ndern");
            showHeadline(true);
            headline.setTextOffset(0);
            statusTextField = new Label(null, settings.getStatusMessage(), 10, 20, 20, 108, 90, true, true, true, 0, false);
            statusTextField.setActive(true);
            statusTextField.setSelected(true);
            statusTextField.setFocused(true);
            addDrawable(statusTextField);
            focusManager.addElement(statusTextField);
            focusManager.setFocusedItem(statusTextField);
            focusManager.setVisibleTop(20);
            focusManager.setVisibleBottom(110);
            break;
        }

        case 31:
            messageText = "quillo mobile 2.0\nVersion 1.05\n(c) by Example Messaging GmbH 2006\nwww.chat-two.example\nDeveloped by Example Studio \n(a division of Example Media GmbH)\nwww.studio.example";
            headline.setText("Info");
            showHeadline(true);
            headline.setTextOffset(0);
            state = 101;
            return;

        // openChatJids runs parallel to the check list, so entry i is the chat with address
        // openChatJids[i]. The first entry starts checked, and 222 opens the first checked one.
        // The left softkey returns to the roster or the chat, depending on backToRoster.
        case 34:
        {
            headline.setText("Offene Chats");
            showHeadline(true);
            headline.setTextOffset(0);
            Vector chats;
            if((chats = openChats.getItems()).size() <= 0)
            {
                messageText = "Es gibt keine offenen Chats";
                messageTitle = "Offene Chats";
                state = 100;
                return;
            }
            StringBuffer buffer = new StringBuffer();
            openChatJids = new String[chats.size()];
            int count = 0;
            int maxWidth = 0;
            Vector addresses = new Vector();
            for(int i = 0; i < chats.size(); i++)
            {
                String label = ((ChatRoom)chats.elementAt(i)).getLabel();
                String address = ((ChatRoom)chats.elementAt(i)).getTarget();
                openChatJids[count] = address;
                maxWidth = Math.max(maxWidth, Mabber20.stringWidth(label, Mabber20.font));
                if(count > 0)
                    buffer.append(",");
                buffer.append(label);
                count++;
                addresses.addElement(address);
            }
            if(count > 0)
            {
                clearScreen();
                if(backToRoster)
                    softKeyActions[0] = 20;
                else
                    softKeyActions[0] = 21;
                softKeyActions[1] = 222;
                leftLabel.setText("Zur\u00fcck");
                rightLabel.setText("\u00d6ffnen");
                leftSoftkeySprite.setVisible(true);
                rightSoftkeySprite.setVisible(true);
                openChatsList = new CheckGroup(buffer.toString(), ',', null, count, count, 0, -7, 15, 15, 0, 0, false);
                openChatsList.setVisible(true);
                openChatsList.setActive(true);
                openChatsList.setSelected(true);
                openChatsList.setFocused(true);
                boolean[] checked = new boolean[count];
                for(int i = 0; i < checked.length; i++)
                    checked[i] = false;
                checked[0] = true;
                openChatsList.setChecked(checked);
                boolean[] unread = new boolean[count];
                String[] icons = new String[count];
                Enumeration enumeration = addresses.elements();
                int index = 0;
                while(enumeration.hasMoreElements())
                {
                    ChatRoom chatroom = openChats.findByAddress((String)enumeration.nextElement());
                    unread[index] = chatroom.hasNewMessages();
                    icons[index++] = "/message.png";
                }
                openChatsList.setImages(icons, unread);
                headline.setText("Offene Chats");
                showHeadline(true);
                addDrawable(openChatsList);
                focusManager.addElement(openChatsList);
                focusManager.setFocusedItem(openChatsList);
            }
            focusManager.setVisibleTop(15);
            focusManager.setVisibleBottom(135);
            break;
        }

        case 36:
        {
            clearScreen();
            softKeyActions[0] = 20;
            softKeyActions[1] = 202;
            String name = roster.getSelected().getDisplayName();
            leftLabel.setText("Nein");
            rightLabel.setText("Ja");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            headline.setText("Kontakt l\u00f6schen");
            showHeadline(true);
            headline.setTextOffset(0);
            addDrawable(new Label(null, (new StringBuffer()).append("Soll >").append(name).append("< wirklich gel\u00f6scht werden ?").toString(), 10, 30, 17, 108, 100, false, false, true, 0, true));
            focusManager.setVisibleTop(30);
            break;
        }

        case 38:
        {
            clearScreen();
            softKeyActions[0] = 20;
            softKeyActions[1] = 209;
            leftLabel.setText("Zur\u00fcck");
            rightLabel.setText("Reset");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            headline.setText("Datenverbrauch");
            showHeadline(true);
            headline.setTextOffset(0);
            String usage = (new StringBuffer()).append("Seit letztem Reset:\n").append(formatBytes(connection.getSessionBytesIn())).append(" IN\n").append(formatBytes(connection.getSessionBytesOut())).append(" OUT\n\n").append("Seit Installation").append(":\n").append(formatBytes(connection.getTotalBytesIn())).append(" IN\n").append(formatBytes(connection.getTotalBytesOut())).append(" OUT").toString();
            Widget usageView = new Label(null, usage, 5, 18, 20, 118, 104, true, false, true, 0, true);
            usageView.setActive(true);
            usageView.setFocused(true);
            addDrawable(usageView);
            focusManager.setVisibleTop(15);
            focusManager.addElement(usageView);
            focusManager.setFocusedItem(usageView);
            break;
        }

        // Alerts viewer, also re-entered after delete (216) and paging (217, 218). The arrows show
        // only for more than one alert. Their removal is queued and takes effect in the next
        // handleInput.
        case 39:
        {
            if(alertText == null || alerts.getCurrent() == null)
                clearScreen();
            alertPending = false;
            softKeyActions[0] = 20;
            headline.setText("Quillo Alerts");
            showHeadline(true);
            headline.setTextOffset(0);
            if(alerts.getCurrent() == null)
            {
                alertEmpty = new Label(null, "Es sind keine Nachrichten vorhanden", 10, 50, 17, 108, 60, false, false, true, 0, true);
                leftLabel.setText("Zur\u00fcck");
                rightLabel.setText("");
                leftSoftkeySprite.setVisible(true);
                rightSoftkeySprite.setVisible(false);
                addDrawable(alertEmpty);
                focusManager.addElement(alertEmpty);
                focusManager.setFocusedItem(alertEmpty);
                focusManager.setVisibleTop(50);
                break;
            }
            softKeyActions[1] = 216;
            softKeyActions[4] = 218;
            softKeyActions[5] = 217;
            String text = (new StringBuffer()).append(((Item)alerts.getCurrent()).getAuthor()).append(": ").append(((Item)alerts.getCurrent()).getTitle()).append("\n\n").append(((Item)alerts.getCurrent()).getBody()).toString();
            if(alertText == null)
            {
                alertText = new Label(null, text, 5, 22, 20, 118, 84, true, false, true, 0, true);
                alertText.setActive(true);
                alertText.setFocused(true);
            } else
            {
                alertText.setText(text);
            }
            String position = (new StringBuffer()).append(alerts.indexOf(alerts.getCurrent()) + 1).append("/").append(alerts.size()).toString();
            if(alertCounter == null)
                alertCounter = new Label(null, position, 20, 120, 17, 88, 112, false, false, false, 0, true);
            else
                alertCounter.setText(position);
            leftLabel.setText("Zur\u00fcck");
            rightLabel.setText("L\u00f6schen");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            if(alerts.size() > 1)
            {
                addDrawable(arrowRightSprite);
                addDrawable(arrowLeftSprite);
            } else
            {
                removeDrawable(arrowRightSprite);
                removeDrawable(arrowLeftSprite);
            }
            addDrawable(alertText);
            addDrawable(alertCounter);
            focusManager.addElement(alertText);
            focusManager.setFocusedItem(alertText);
            focusManager.setVisibleTop(22);
            break;
        }

        case 40:
        {
            clearScreen();
            softKeyActions[0] = 20;
            softKeyActions[1] = 201;
            leftLabel.setText("Nein");
            rightLabel.setText("Ja");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            headline.setText("Logout");
            showHeadline(true);
            headline.setTextOffset(0);
            addDrawable(new Label(null, "Wirklich ausloggen?", 0, 40, 17, 128, 100, false, false, true, 0, true));
            focusManager.setVisibleTop(40);
            break;
        }

        case 41:
        {
            clearScreen();
            softKeyActions[0] = 20;
            softKeyActions[1] = 220;
            leftLabel.setText("Nein");
            rightLabel.setText("Ja");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            headline.setText("Programm beenden");
            showHeadline(true);
            headline.setTextOffset(0);
            addDrawable(new Label(null, "Wirklich beenden?", 0, 30, 17, 128, 100, false, false, true, 0, true));
            focusManager.setVisibleTop(30);
            break;
        }

        case 42:
        {
            if(renameField == null)
                clearScreen();
            popup = null;
            softKeyActions[0] = 20;
            softKeyActions[1] = 211;
            leftLabel.setText("Zur\u00fcck");
            rightLabel.setText("Ok");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            if(roster.getSelected().isGroup())
                headline.setText("Gruppe umbenennen");
            else
                headline.setText("Kontakt umbenennen");
            showHeadline(true);
            headline.setTextOffset(0);
            if(renameField == null)
                renameField = new Label("Umbenennen in :", roster.getSelected().getDisplayName(), 10, 40, 20, 108, 10, true, true, false, 0, true);
            addDrawable(renameField);
            focusManager.addElement(renameField);
            focusManager.setFocusedItem(renameField);
            focusManager.setVisibleTop(40);
            break;
        }

        // Offered after joining a room. It lists every roster contact with a check box, and
        // inviteJids runs parallel to that list. An empty roster goes straight to the chat.
        case 43:
        {
            pollingEnabled = true;
            clearScreen();
            softKeyActions[1] = 212;
            rightLabel.setText("Weiter");
            rightSoftkeySprite.setVisible(true);
            headline.setText("Kontakte einladen");
            showHeadline(true);
            headline.setTextOffset(0);
            currentContact = roster.getSelected();
            StringBuffer buffer = new StringBuffer();
            if(currentContact != null && !roster.collectLeaves().isEmpty())
            {
                pollingEnabled = false;
                Vector contacts = roster.collectLeaves();
                Enumeration enumeration = contacts.elements();
                inviteJids = new String[contacts.size()];
                String[] icons = new String[contacts.size()];
                boolean[] shown = new boolean[contacts.size()];
                int count = 0;
                while(enumeration.hasMoreElements())
                {
                    RosterItem contact = (RosterItem)enumeration.nextElement();
                    buffer.append((new StringBuffer()).append(",").append(contact.getDisplayName()).toString());
                    icons[count] = contact.getPresenceIconPath();
                    shown[count] = true;
                    inviteJids[count++] = contact.getJid();
                }
                // The buffer holds a comma before every name, so substring(1) drops the leading
                // one: ",a,b" becomes "a,b".
                inviteList = new CheckGroup(buffer.toString().substring(1, buffer.length()), ',', null, count, count, 0, 3, 15, 15, 1, 1, false);
                inviteList.setActive(true);
                inviteList.setSelected(true);
                inviteList.setFocused(true);
                inviteList.setImages(icons, shown);
                addDrawable(inviteList);
                focusManager.addElement(inviteList);
                focusManager.setFocusedItem(inviteList);
                focusManager.setVisibleTop(15);
                focusManager.setVisibleBottom(135);
                break;
            }
            state = 21;
            return;
        }

        // The help tree is built lazily. The first visit shows a wait popup and goes to 244, which
        // builds the tree and comes back here.
        case 44:
        {
            if(helpTree == null)
            {
                showAlert("Hilfe wird geladen", 4, -1, -1, null, null);
                state = 244;
                return;
            }
            clearScreen();
            softKeyActions[0] = 20;
            softKeyActions[1] = 45;
            softKeyActions[3] = 45;
            leftLabel.setText("Zur\u00fcck");
            rightLabel.setText("Ok");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            headline.setText("Hilfe");
            showHeadline(true);
            headline.setTextOffset(0);
            helpTree.setFocused(true);
            helpTree.setActive(true);
            helpTree.setSelected(true);
            addDrawable(helpTree);
            focusManager.addElement(helpTree);
            focusManager.setFocusedItem(helpTree);
            focusManager.setVisibleTop(20);
            focusManager.setVisibleBottom(138);
            break;
        }

        case 45:
        {
            clearScreen();
            softKeyActions[0] = 44;
            softKeyActions[4] = 228;
            softKeyActions[5] = 229;
            // Selecting a topic expands it and opens its first page. Help entries keep their page
            // text where roster entries keep the address, so getJid() returns the text.
            currentContact = helpTree.getSelected();
            if(currentContact.isGroup())
            {
                currentContact.expand();
                helpTree.selectNext();
                currentContact = helpTree.getSelected();
                helpTree.updateHeight();
            }
            String content = currentContact.getJid();
            Widget helpText = new Label(null, content, 5, 20, 20, 118, 104, true, false, true, 0, true);
            helpText.setActive(true);
            helpText.setFocused(true);
            RosterItem topic = (RosterItem)currentContact.getParentItem();
            String title = (new StringBuffer()).append(topic.getDisplayName()).append(" > ").append(currentContact.getDisplayName()).toString();
            headline.setText(title);
            showHeadline(true);
            headline.setTextOffset(0);
            // Position within the topic, e.g. the third of seven pages reads "3/7". An arrow is
            // shown only where a neighbouring page exists.
            String position = (new StringBuffer()).append(currentContact.getIndex() + 1).append("/").append(topic.getChildCount()).toString();
            Label positionLabel = new Label(null, position, 20, 138, 17, 88, 112, false, false, false, 0, true);
            leftLabel.setText("Zur\u00fcck");
            rightLabel.setText("");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(false);
            if(currentContact.getIndex() + 1 < topic.getChildCount())
                addDrawable(new ImageItem("/arrowright.png", 118, 138, false));
            if(currentContact.getIndex() > 0)
                addDrawable(new ImageItem("/arrowleft.png", 5, 138, false));
            rightSoftkeySprite.setVisible(false);
            leftSoftkeySprite.setVisible(true);
            addDrawable(helpText);
            addDrawable(positionLabel);
            focusManager.addElement(helpText);
            focusManager.setFocusedItem(helpText);
            focusManager.setVisibleTop(20);
            break;
        }

        case 46:
        {
            roomNickname = chatNicknameField.getText();
            roomServer = conferenceServerChoice.getText();
            if(roomNameChoice == null)
                clearScreen();
            headline.setText("Neuen Raum erstellen");
            showHeadline(true);
            headline.setTextOffset(0);
            softKeyActions[0] = 28;
            softKeyActions[1] = 242;
            leftLabel.setText("Zur\u00fcck");
            rightLabel.setText("Weiter");
            rightSoftkeySprite.setVisible(true);
            leftSoftkeySprite.setVisible(true);
            int offset = 0;
            Label notice = null;
            // The name field moves 40 px down when the no-rooms notice is shown.
            if(roomListText != null && roomListText.equals("Keine R\u00e4ume offen"))
            {
                notice = new Label(null, "Es sind keine R\u00e4ume offen. Bitte \u00f6ffne einen eigenen!", 10, 20, 17, 108, 40, false, false, true, 0, true);
                offset = 40;
            }
            roomNameChoice = new ChoiceField(null, '\0', "Raumname:", 10, 32 + offset, 96, 10, 0, 0, 1, true);
            addDrawable(roomNameChoice);
            if(notice != null)
                addDrawable(notice);
            focusManager.addElement(roomNameChoice);
            focusManager.setFocusedItem(roomNameChoice);
            focusManager.setVisibleTop(10);
            break;
        }

        case 47:
        {
            roomNickname = chatNicknameField.getText();
            roomServer = conferenceServerChoice.getText();
            if(roomNameChoice == null)
                clearScreen();
            headline.setText("Offenen Raum betreten");
            showHeadline(true);
            headline.setTextOffset(0);
            softKeyActions[0] = 28;
            softKeyActions[1] = 242;
            leftLabel.setText("Zur\u00fcck");
            rightLabel.setText("Weiter");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            int visibleRows = 0;
            if(roomListText != null)
            {
                String[] rooms;
                visibleRows = (rooms = Mabber20.split(roomListText, ',')).length > 3 ? 3 : rooms.length;
            }
            roomNameChoice = new ChoiceField(roomListText, ',', "Raumname:", 10, 32, 96, 10, 0, visibleRows, 0, true);
            // roomListText is consumed here, and 28 also clears it. At most 3 rooms are shown as
            // rows.
            roomListText = null;
            if(roomPasswordField == null)
                roomPasswordField = new Label("Passwort:", "", 10, 67, 20, 108, 10, true, true, false, 5, true);
            addDrawable(roomNameChoice);
            addDrawable(roomPasswordField);
            focusManager.addElement(roomNameChoice);
            focusManager.addElement(roomPasswordField);
            focusManager.setFocusedItem(roomNameChoice);
            focusManager.setVisibleTop(10);
            break;
        }

        // Data-cost hint shown before the login screen unless it was switched off. 245 stores the
        // check box.
        case 48:
        {
            if(!settings.isShowHint())
            {
                state = 2;
                return;
            }
            clearScreen();
            if(hintText == null)
            {
                hintText = new Label("", "Wenn du keine Daten-Flatrate hast, k\u00f6nnen zus\u00e4tzliche Kosten anfallen. Deinen Datenverbrauch kannst du jederzeit unter [Men\u00fc->Datenverbrauch] \u00fcberpr\u00fcfen...", 5, 15, 20, 118, 90, true, false, true, 0, false);
                hintOptions = new CheckGroup("Hinweistext anzeigen", ',', null, 1, 1, 0, 5, 116, 15, 1, 1, false);
                hintOptions.setChecked(new boolean[] {true});
                hintOptions.setActive(true);
                hintOptions.setSelected(true);
                hintOptions.setFocused(true);
            }
            softKeyActions[1] = 245;
            rightLabel.setText("Ok");
            rightSoftkeySprite.setVisible(true);
            leftSoftkeySprite.setVisible(false);
            headline.setText("Hinweis");
            showHeadline(true);
            headline.setTextOffset(0);
            addDrawable(hintText);
            addDrawable(hintOptions);
            focusManager.addElement(hintText);
            focusManager.addElement(hintOptions);
            focusManager.setFocusedItem(hintText);
            break;
        }

        // The popup is painted for one frame before 23 clears the screen and loads the history.
        case 49:
            headline.setTextOffset(0);
            showAlert("Chat History wird ge\u00f6ffnet", 4, -1, -1, null, null);
            saving = false;
            state = 23;
            return;

        // Generic message screen for messageText and messageTitle, whose Ok returns to the roster.
        // A caller that sets only messageText shows the last title used.
        case 100:
        {
            pollingEnabled = true;
            clearScreen();
            softKeyActions[1] = 20;
            leftLabel.setText("");
            rightLabel.setText("Ok");
            leftSoftkeySprite.setVisible(false);
            rightSoftkeySprite.setVisible(true);
            headline.setText(messageTitle);
            showHeadline(true);
            headline.setTextOffset(0);
            Widget messageView = new Label(null, messageText, 5, 23, 17, 118, 112, false, false, true, 0, false);
            messageView.setActive(true);
            messageView.setFocused(true);
            focusManager.addElement(messageView);
            focusManager.setFocusedItem(messageView);
            addDrawable(messageView);
            focusManager.setVisibleTop(23);
            break;
        }

        case 101:
        {
            clearScreen();
            softKeyActions[1] = 20;
            leftLabel.setText("");
            rightLabel.setText("Ok");
            leftSoftkeySprite.setVisible(false);
            rightSoftkeySprite.setVisible(true);
            Label infoView = new Label(null, messageText, 5, 23, 17, 118, 112, true, false, true, 0, false);
            infoView.setActive(true);
            addDrawable(infoView);
            focusManager.addElement(infoView);
            focusManager.setFocusedItem(infoView);
            focusManager.setVisibleTop(23);
            break;
        }

        case 201:
            // show the wait message for one frame before saving
            if(saving)
            {
                showAlert("Daten werden gespeichert", 4, -1, -1, null, null);
                saving = false;
                state = 201;
                return;
            }
            // Second pass: saves the settings and the logs of one-to-one chats, then drops roster,
            // menus, chats and alerts so the next login starts empty.
            saving = true;
            try
            {
                settings.saveSettings();
                saveChats(openChats.getItems());
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            roster = null;
            clearMenus();
            openChats.clear();
            alerts.clear();
            alertPending = unreadMessages = false;
            connection.logout();
            connection = null;
            connected = false;
            notesLoaded = false;
            state = 2;
            return;

        // Removing a contact waits up to 30 s for 1103. Failure or timeout goes to 401.
        case 202:
            if(optionsMenu != null)
            {
                optionsMenu.setVisible(false);
                optionsMenu.setActive(false);
            }
            currentContact = roster.getSelected();
            pendingJid = currentContact.getJid();
            requestStart = System.currentTimeMillis();
            connection.removeRosterItem(pendingJid);
            state = 8;
            requestTimeout = 30000L;
            successState = 20;
            errorState = 401;
            timeoutState = 401;
            expectedReply = 1103;
            return;

        // Move mode. The selected contact is highlighted and its old group remembered. Both the
        // right softkey and slot 3 confirm with 219, and the left softkey re-enters 203.
        case 203:
            resetSoftKeys();
            softKeyActions[0] = 203;
            softKeyActions[1] = 219;
            softKeyActions[3] = 219;
            if(optionsMenu != null)
            {
                optionsMenu.setVisible(false);
                optionsMenu.setActive(false);
            }
            roster.getSelected().highlight();
            oldGroupName = ((RosterItem)roster.getSelected().getParentItem()).getDisplayName();
            leftLabel.setText("");
            rightLabel.setText("Ok");
            leftSoftkeySprite.setVisible(false);
            rightSoftkeySprite.setVisible(true);
            break;

        case 204:
        {
            if(isBlank(groupNameField.getText()))
            {
                showAlert("Bitte einen Gruppennamen eingeben!", 2, -1, 25, "", "Ok");
                break;
            }
            String group = groupNameField.getText();
            // Adds the group to the local roster only. No request is sent from here.
            if(roster.findItemByKey(group) != null)
                messageText = "Es ist bereits eine Gruppe mit diesem Namen vorhanden.";
            else
            if(roster.addFolder(group, true) != null)
                messageText = (new StringBuffer()).append("Die Gruppe ").append(group).append(" wurde erstellt").toString();
            else
                messageText = "Fehler beim erstellen der Gruppe!";
            messageTitle = "Neue Gruppe erstellen";
            state = 100;
            return;
        }

        case 205:
        {
            if(isBlank(usernameField.getText()))
            {
                showAlert("Bitte gib einen Benutzernamen an!", 2, -1, 24, "", "Ok");
                break;
            }
            if(usernameField.getText() != null && containsIllegalChars(usernameField.getText(), false))
            {
                showAlert("Die Zeichen < > / @ : ' \" & sind im Usernamen nicht erlaubt", 2, -1, 24, "", "Ok");
                break;
            }
            // Server entries start with "@", so "user" and "@host" make "user@host". A blank
            // nickname falls back to the address and a blank group to "Unsortiert".
            pendingJid = (new StringBuffer()).append(usernameField.getText()).append(serverChoice.getText()).toString();
            if(isBlank(nicknameField.getText()))
                pendingNick = pendingJid;
            else
                pendingNick = nicknameField.getText();
            if(!isBlank(groupChoice.getText()))
                pendingGroup = groupChoice.getText();
            else
                pendingGroup = "Unsortiert";
            addContact(pendingJid, pendingNick, pendingGroup, null);
            return;
        }

        case 206:
        {
            String note = "";
            if(noteField != null)
                note = noteField.getText();
            if(connection != null && roster.getSelected() != null)
            {
                String date = Mabber20.currentDateTime();
                Vector contacts = roster.collectLeaves();
                Vector notes = new Vector();
                // saveNotes gets every contact's note, not only the edited one. The selected
                // contact's note is updated, or created with both dates set to now.
                for(int i = 0; i < contacts.size(); i++)
                {
                    RosterItem contact;
                    if((contact = (RosterItem)contacts.elementAt(i)) != null && contact.getNote() != null)
                    {
                        RosterNote rosterNote = contact.getNote();
                        if(contact == roster.getSelected())
                        {
                            rosterNote.setMdate(date);
                            rosterNote.setBody(note);
                        }
                        notes.addElement(rosterNote);
                    } else
                    if(contact == roster.getSelected())
                    {
                        RosterNote rosterNote = new RosterNote(contact.getJid(), date, date, note);
                        notes.addElement(rosterNote);
                        contact.setNote(rosterNote);
                    }
                }
                connection.saveNotes(notes);
                messageText = "Notiz wurde erfolgreich gespeichert";
            } else
            {
                messageText = "Notiz konnte nicht gespeichert werden";
            }
            messageTitle = "Notiz zu Kontakt";
            state = 100;
            return;
        }

        // Indices follow the label order of the check group built in 22.
        case 207:
            try
            {
                settings.setMessagePopup(settingsOptions.getChecked()[0]);
                settings.setMessageSound(settingsOptions.getChecked()[1]);
                settings.setSavePassword(settingsOptions.getChecked()[2]);
                settings.setMessageVibration(settingsOptions.getChecked()[3]);
                settings.setShowHint(settingsOptions.getChecked()[4]);
                settings.saveSettings();
                messageText = "Speichern der Einstellungen erfolgreich";
            }
            catch(Exception exception)
            {
                messageText = "Speichern der Einstellungen nicht erfolgreich";
            }
            messageTitle = "Einstellungen";
            state = 100;
            return;

        case 208:
        {
            // The submenu index equals the presence value 0 to 4.
            int presence = mainMenu.getChildSelected();
            String statusText = "";
            try
            {
                String mode = presenceName(presence);
                if(settings != null)
                {
                    statusText = settings.getStatusMessage();
                    // only replace the status text when it is one of the default texts
                    if(settings.getStatusMessage().equals("") || settings.getStatusMessage().equals("Online") || settings.getStatusMessage().equals("Gespr\u00e4chig") || settings.getStatusMessage().equals("Nicht erreichbar") || settings.getStatusMessage().equals("L\u00e4nger nicht erreichbar") || settings.getStatusMessage().equals("Bitte nicht st\u00f6ren") || settings.getStatusMessage().equals("Offline") || settings.getStatusMessage().equals("Unbekannt"))
                    {
                        String defaultText;
                        switch(presence)
                        {
                        case 0:
                            defaultText = "Online";
                            break;
                        case 1:
                            defaultText = "Gespr\u00e4chig";
                            break;
                        case 2:
                            defaultText = "Nicht erreichbar";
                            break;
                        case 3:
                            defaultText = "L\u00e4nger nicht erreichbar";
                            break;
                        case 4:
                            defaultText = "Bitte nicht st\u00f6ren";
                            break;
                        case 5:
                            defaultText = "Offline";
                            break;
                        case 6:
                            defaultText = "Unbekannt";
                            break;
                        default:
                            defaultText = settings.getStatusMessage();
                            break;
                        }
                        statusText = defaultText;
                    }
                    connection.setStatus(mode, statusText);
                } else
                {
                    connection.setStatus(mode, "");
                }
            }
            catch(Exception exception)
            {
                state = 20;
                return;
            }
            settings.setPresence(presence);
            settings.setStatusMessage(statusText);
            state = 20;
            return;
        }

        case 209:
            connection.resetTraffic();
            state = 38;
            return;

        // Everything from " (" on is cut from the chosen name, e.g. "lounge (5)" becomes "lounge".
        // The room fields are cleared after the request. On success 43 offers to invite contacts.
        case 210:
        {
            requestStart = System.currentTimeMillis();
            roomName = roomNameChoice.getText();
            int index;
            if((index = roomName.indexOf(" (")) > -1)
                roomName = roomName.substring(0, index);
            if(roomPasswordField != null)
                roomPassword = roomPasswordField.getText();
            else
                roomPassword = "";
            try
            {
                connection.joinRoom(roomName, roomNickname, roomServer, roomPassword);
            }
            catch(Exception exception)
            {
                requestStart = 0L; // the wait below ends at once in its timeout state
            }
            roomNickname = null;
            roomServer = null;
            roomName = null;
            roomPassword = null;
            showAlert("Der Chatraum wird ge\u00f6ffnet...", 0, -1, -1, null, null);
            messageText = "Der Gruppenchatraum konnte nicht ge\u00f6ffnet werden!";
            messageTitle = "Gruppenchat betreten";
            state = 8;
            requestTimeout = 30000L;
            successState = 43;
            errorState = 100;
            timeoutState = 100;
            expectedReply = 1107;
            return;
        }

        case 211:
        {
            if(isBlank(renameField.getText()))
            {
                showAlert("Bitte einen Namen eingeben!", 2, -1, 42, "", "Ok");
                break;
            }
            currentContact = roster.getSelected();
            // Groups are renamed locally and each member is sent again. A contact rename goes to
            // the server and waits for 1103.
            if(currentContact.isGroup())
            {
                if(!currentContact.getDisplayName().equals("Unsortiert"))
                {
                    String name = renameField.getText();
                    if(roster.findItemByKey(name) != null)
                    {
                        messageText = "Es ist bereits eine Gruppe mit diesem Namen vorhanden.";
                    } else
                    {
                        messageText = (new StringBuffer()).append(currentContact.getDisplayName()).append(" ").append("Wurde umbenannt in:").append(" ").append(renameField.getText()).toString();
                        renameGroup(currentContact, renameField.getText());
                    }
                } else
                {
                    messageText = "Die Gruppe >Unsortiert< kann leider nicht umbenannt werden.";
                }
                messageTitle = "Gruppe umbenennen";
                state = 100;
                return;
            }
            requestStart = System.currentTimeMillis();
            connection.setRosterItem(settings.getJid(), currentContact.getJid(), renameField.getText(), currentContact.getContactData().getSubscription(), currentContact.getContactData().getGroups());
            messageText = "Umbenennen leider fehlgeschlagen, bitte erneut versuchen!";
            state = 8;
            requestTimeout = 30000L;
            successState = 20;
            errorState = 100;
            timeoutState = 100;
            expectedReply = 1103;
            return;
        }

        // The invitations go to the address of the current chat. Polling, switched off in 43, is
        // turned back on.
        case 212:
            if(currentContact != null && inviteList != null)
            {
                Vector jids = new Vector();
                boolean[] checked = inviteList.getChecked();
                for(int i = 0; i < inviteJids.length; i++)
                    if(checked[i])
                        jids.addElement(inviteJids[i]);
                String room = ((ChatRoom)openChats.getCurrent()).getTarget();
                connection.inviteAll(jids, room, "");
            }
            pollingEnabled = true;
            inviteList = null;
            state = 21;
            return;

        case 213:
        {
            currentContact = roster.getSelected();
            renameGroup(currentContact, "Unsortiert");
            roster.removeItem(currentContact);
            state = 20;
            return;
        }

        // Fire key on the roster. A contact opens or reuses its chat and loses its unread flag,
        // and unreadMessages is recomputed from all contacts. A group toggles between open and
        // closed.
        case 214:
            if(!roster.getSelected().isGroup())
            {
                String jid = roster.getSelected().getJid();
                ChatRoom chatroom = openChats.findByAddress(jid);
                boolean added = true;
                if(chatroom == null)
                {
                    (chatroom = new ChatRoom(0, jid)).setLabel(roster.getSelected().getDisplayName());
                    added = openChats.add(chatroom);
                }
                if(!added)
                {
                    messageText = (new StringBuffer()).append("Es k\u00f6nnen nicht mehr als ").append(openChats.getCapacity()).append(" Chats gleichzeitig ge\u00f6ffnet werden.").toString();
                    state = 100;
                    return;
                }
                ((RosterItem)roster.findItemByKey(jid)).setFlagged(false);
                openChats.findByAddress(jid).setNewMessages(false);
                Vector contacts = roster.collectLeaves();
                for(int i = 0; i < contacts.size(); i++)
                {
                    if(((RosterItem)contacts.elementAt(i)).isFlagged())
                    {
                        unreadMessages = true;
                        break;
                    }
                    unreadMessages = false;
                }
                openChats.setCurrent(chatroom);
                state = 21;
                return;
            }
            if(roster.getSelected().isExpanded())
            {
                roster.getSelected().collapse();
                roster.updateHeight();
                break;
            }
            roster.getSelected().expand();
            roster.updateHeight();
            break;

        // Inserts the picked character and restores the chat softkeys. 225 does the same for an
        // emoticon.
        case 215:
            if(chatInputField != null)
            {
                resetSoftKeys();
                chatInputField.insertChar();
                softKeyActions[0] = 306;
                softKeyActions[1] = 302;
                softKeyActions[3] = 224;
                leftLabel.setText("Schlie\u00dfen");
                rightLabel.setText("Optionen");
                leftSoftkeySprite.setVisible(true);
                rightSoftkeySprite.setVisible(true);
            }
            pollingEnabled = true;
            state = 21;
            return;

        case 216:
            alerts.remove(alerts.getCurrent());
            if(alertText != null)
                alertText.scrollToTop();
            state = 39;
            return;

        case 217:
        {
            alerts.next();
            if(alertText != null)
                alertText.scrollToTop();
            state = 39;
            return;
        }

        case 218:
        {
            alerts.previous();
            if(alertText != null)
                alertText.scrollToTop();
            state = 39;
            return;
        }

        // Confirms a move by comparing the group before and after it. Only a changed group is sent
        // to the server, and a failure goes to 400, which puts the contact back.
        case 219:
            currentContact = roster.getSelected();
            currentContact.unhighlight();
            newGroupName = ((RosterItem)currentContact.getParentItem()).getDisplayName();
            pendingJid = currentContact.getJid();
            currentItem = currentContact.getContactData();
            if(!oldGroupName.equals(newGroupName))
            {
                requestStart = System.currentTimeMillis();
                currentItem.removeGroup(oldGroupName);
                currentItem.addGroup(newGroupName);
                try
                {
                    connection.setRosterItem(settings.getJid(), pendingJid, currentContact.getDisplayName(), currentItem.getSubscription(), currentItem.getGroups());
                }
                catch(Exception exception)
                {
                    state = 400;
                    return;
                }
                state = 8;
                requestTimeout = 30000L;
                successState = 20;
                errorState = 400;
                timeoutState = 400;
                expectedReply = 1103;
                return;
            }
            state = 20;
            return;

        // Same two-pass wait message as 201. Save failures are ignored here, so the app always
        // quits.
        case 220:
            if(saving)
            {
                showAlert("Daten werden gespeichert", 4, -1, -1, null, null);
                saving = false;
                state = 220;
                return;
            }
            saving = true;
            try
            {
                settings.saveSettings();
                saveChats(openChats.getItems());
            }
            catch(Exception exception) { }
            clearScreen();
            clearMenus();
            if(connection != null)
                connection.logout();
            midlet.quit();
            break;

        case 221:
        {
            String text = chatInputField.getText();
            pollingEnabled = true;
            if(text != null && text.length() > 0)
            {
                ChatRoom chatroom = (ChatRoom)openChats.getCurrent();
                String address = chatroom.getTarget();
                String user = "";
                if(settings != null && settings.getUsername() != null)
                    user = settings.getUsername();
                else
                if(loginField != null && loginField.getText() != null)
                    user = loginField.getText();
                // Sender address is user@server/mmc, with the user taken from settings or, failing
                // that, from the login field.
                String from = (new StringBuffer()).append(user).append("@").append(settings.getServer()).append("/").append("mmc").toString();
                // One-to-one messages go into the log right away. Group messages are not added
                // here.
                if(chatroom.getMode() == 0)
                {
                    connection.sendMessage(address, from, text);
                    chatInputField.setText("");
                    chatroom.appendMessage(text, settings.getUsername());
                    state = 226;
                    return;
                }
                connection.sendGroupMessage(text, address);
                chatInputField.setText("");
            }
            state = 21;
            return;
        }

        // Fire key in a chat. An open character picker or emoticon list is confirmed first (215,
        // 225), otherwise the text is sent (221). Without an input field the key runs 222.
        case 224:
            if(chatInputField != null)
            {
                pollingEnabled = false;
                if(Label.isCharPickerShown())
                {
                    Label.hideCharPicker();
                    state = 215;
                    return;
                }
                if(Label.isEmoticonsShown())
                {
                    Label.hideEmoticons();
                    state = 225;
                    return;
                }
                state = 221;
                return;
            }
            // fall through

        case 222:
        {
            boolean[] checked = openChatsList.getChecked();
            openChatsList = null;
            int index;
            for(index = 0; index < checked.length && !checked[index]; index++) { }
            ChatRoom chatroom = openChats.findByAddress(openChatJids[index]);
            openChats.setCurrent(chatroom);
            openChatJids = null;
            if(chatroom.getMode() == 0)
                ((RosterItem)roster.findItemByKey(chatroom.getTarget())).setFlagged(false);
            openChats.findByAddress(chatroom.getTarget()).setNewMessages(false);
            Vector contacts = roster.collectLeaves();
            for(int i = 0; i < contacts.size(); i++)
            {
                if(((RosterItem)contacts.elementAt(i)).isFlagged())
                {
                    unreadMessages = true;
                    break;
                }
                unreadMessages = false;
            }
            leftLabel.setText("Schlie\u00dfen");
            rightLabel.setText("Optionen");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            softKeyActions[0] = 306;
            softKeyActions[1] = 302;
            softKeyActions[3] = 224;
            if(chatInputField != null)
                chatInputField.setText("");
            state = 226;
            return;
        }

        // Runs every frame while the login form is up. It shows the phone field and "Anmelden"
        // while the registration box is checked. phoneFieldHidden moves focus to the phone field
        // only on the frame it appears.
        case 223:
        {
            if(loginOptions.getChecked()[1])
            {
                focusManager.addElement(phoneField);
                phoneField.setVisible(true);
                rightLabel.setText("Anmelden");
                if(phoneFieldHidden)
                {
                    focusManager.setFocusedItem(phoneField);
                    phoneFieldHidden = false;
                }
            } else
            {
                rightLabel.setText("Login");
                phoneField.setVisible(false);
                focusManager.removeElement(phoneField);
                phoneFieldHidden = true;
            }
            state = 223;
            return;
        }

        case 225:
            if(chatInputField != null)
            {
                resetSoftKeys();
                chatInputField.insertEmoticon();
                softKeyActions[0] = 306;
                softKeyActions[1] = 302;
                softKeyActions[3] = 224;
                leftLabel.setText("Schlie\u00dfen");
                rightLabel.setText("Optionen");
                leftSoftkeySprite.setVisible(true);
                rightSoftkeySprite.setVisible(true);
            }
            pollingEnabled = true;
            state = 21;
            return;

        case 226:
            pollingEnabled = true;
            if(chatLog != null)
            {
                headline.setText((new StringBuffer()).append("\u00b2").append(((ChatRoom)openChats.getCurrent()).getLabel()).toString());
                showHeadline(true);
                chatLog.setText(((ChatRoom)openChats.getCurrent()).getLog());
                chatLog.scrollToEnd();
            }
            // With the chat menu open, 302 closes and rebuilds it instead of returning to 21.
            if(chatMenu != null && chatMenu.isVisible())
            {
                state = 302;
                return;
            }
            state = 21;
            return;

        // Same two-pass pattern as 201. saveLog returns 1 when saved, 0 when storage is full and
        // -1 when it is nearly full, as the alerts below report. The chat leaves openChats in
        // every case. For a group chat the wait for 1107 returns to the roster whatever the
        // outcome.
        case 227:
        {
            if(saving)
            {
                showAlert("Chat wird beendet", 4, -1, -1, null, null);
                saving = false;
                state = 227;
                return;
            }
            saving = true;
            closeChatMenu.setVisible(false);
            closeChatMenu.setActive(false);
            focusManager.setFocusedItem(null);
            ChatRoom chatroom = (ChatRoom)openChats.getCurrent();
            int saveResult = 1;
            try
            {
                saveResult = chatroom.saveLog();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            if(chatroom.getMode() == 1 && saveResult != 1) // otherwise left below, waiting for the reply
                connection.leaveRoom(chatroom.getRoomName(), chatroom.getRoomNickname(), chatroom.getServer());
            openChats.remove(chatroom);
            if(saveResult == 0)
            {
                showAlert("Chat konnte nicht gespeichert werden. Speicher voll. Bitte l\u00f6sche Eintr\u00e4ge aus der Chat History", 2, -1, 20, null, "Ok");
                break;
            }
            if(saveResult == -1)
            {
                showAlert("Der Speicher ist bald voll, bitte l\u00f6sche Eintr\u00e4ge aus der Chat History", 3, -1, 20, null, "Ok");
                break;
            }
            if(chatroom.getMode() == 1)
            {
                requestStart = System.currentTimeMillis();
                connection.leaveRoom(chatroom.getRoomName(), chatroom.getRoomNickname(), chatroom.getServer());
                messageText = "Der Gruppenchatraum konnte nicht geschlossen werden!";
                messageTitle = "Gruppenchat";
                state = 8;
                requestTimeout = 30000L;
                successState = 20;
                errorState = 20;
                timeoutState = 20;
                expectedReply = 1107;
                return;
            }
            state = 20;
            return;
        }

        case 228:
            helpTree.enterPrevious();
            state = 45;
            return;

        case 229:
            helpTree.enterNext();
            state = 45;
            return;

        case 230:
            try
            {
                settings.setStatusMessage(statusTextField.getText());
                connection.setStatus(presenceName(settings.getPresence()), settings.getStatusMessage());
                messageText = "Neuer Statustext erfolgreich gespeichert";
            }
            catch(Exception exception)
            {
                messageText = "Der Statustext konnte nicht gespeichert werden";
            }
            messageTitle = "Eigenen Statustext \u00e4ndern";
            statusTextField = null;
            state = 100;
            return;

        case 231:
        {
            if(roomMenu != null)
            {
                roomMenu.setVisible(false);
                roomMenu.setActive(false);
            }
            if(chatNicknameField != null && isBlank(chatNicknameField.getText()))
            {
                showAlert("Der Nickname, mit dem du im Chat erscheinen willst, fehlt!", 2, -1, 307, "", "Ok");
                break;
            }
            if(conferenceServerChoice != null && isBlank(conferenceServerChoice.getText()))
            {
                showAlert("Es wurde kein Chatserver angegeben!", 2, -1, 307, "", "Ok");
                break;
            }
            // The nickname gets the strict check, which also rejects spaces and umlauts.
            if(chatNicknameField.getText() != null && containsIllegalChars(chatNicknameField.getText(), true))
            {
                showAlert("Sonderzeichen, Leerzeichen und Umlaute sind im Nicknamen nicht erlaubt", 2, -1, 307, "", "Ok");
                break;
            }
            int nextState;
            if(roomMenu != null && roomMenu.getSelected() == 0)
            {
                nextState = 46;
            } else
            {
                if(roomMenu == null || roomMenu.getSelected() != 1)
                    return;
                nextState = 241;
            }
            state = nextState;
            return;
        }

        // Authorisation prompt for inviteFrom: "Ja" approves (233), "Nein" denies (234).
        case 232:
            showAlert((new StringBuffer()).append(inviteFrom).append(" autorisieren?").toString(), 1, 234, 233, "Nein", "Ja");
            break;

        case 233:
            connection.approveSubscription(inviteFrom, settings.getJid());
            state = 20;
            return;

        case 234:
            connection.denySubscription(inviteFrom, settings.getJid());
            state = 20;
            return;

        case 235:
            showAlert((new StringBuffer()).append(inviteFrom).append(" hat dich in den Raum ").append(inviteRoom).append(" eingeladen.\n\n").append(inviteReason).toString(), 1, 307, 236, "Abbrechen", "Betreten");
            break;

        case 236:
        {
            String room = "";
            String server = "";
            if(inviteRoom != null && inviteRoom.indexOf("@") > 0)
            {
                int at = inviteRoom.indexOf("@");
                room = inviteRoom.substring(0, at);
                server = inviteRoom.substring(at + 1, inviteRoom.length());
            }
            requestStart = System.currentTimeMillis();
            connection.joinRoom(room, settings.getUsername(), server, invitePassword);
            messageText = "Der Gruppenchatraum konnte nicht ge\u00f6ffnet werden!";
            messageTitle = "Gruppenchat betreten";
            state = 8;
            requestTimeout = 30000L;
            successState = 21;
            errorState = 100;
            timeoutState = 100;
            expectedReply = 1107;
            return;
        }

        // Removes the chosen history record and nulls the viewer so 23 rebuilds it.
        case 238:
        {
            String key = chatHistoryChoice.getSelectedItem();
            try
            {
                ChatRoom.removeRecord(roster.getSelected().getJid(), key);
            }
            catch(Exception exception)
            {
                System.out.println("oxy");
                exception.printStackTrace();
            }
            chatHistoryChoice = null;
            historyText = null;
            state = 23;
            return;
        }

        // Runs after login. requestSupplAuth waits up to 40 s, and success fetches the roster (6).
        case 239:
            updateAlertText("Deine Accountdaten werden \u00fcberpr\u00fcft ...");
            requestStart = System.currentTimeMillis();
            if(connection != null)
            {
                connection.requestSupplAuth();
                state = 8;
                requestTimeout = 40000L;
                successState = 6;
                errorState = 2;
                expectedReply = 1105;
                return;
            }
            state = 2;
            return;

        case 240:
            updateAlertText("Der Anmeldevorgang wird durchgef\u00fchrt ...");
            if(connection != null)
            {
                requestStart = System.currentTimeMillis();
                connection.registerAccount(loginField.getText(), passwordField.getText(), phoneField.getText());
                state = 8;
                successState = 5;
                errorState = 2;
                requestTimeout = 60000L;
                expectedReply = 1108;
                return;
            }
            state = 2;
            return;

        // Asks the conference server for its rooms. 47 lists them, and an empty answer goes to 46.
        case 241:
            roomServer = conferenceServerChoice.getText();
            requestStart = System.currentTimeMillis();
            connection.requestDiscoItems(roomServer);
            showAlert("Vorhandene Chatr\u00e4ume werden gesucht...", 0, -1, -1, null, null);
            messageText = "Fehler beim Abrufen der Gruppenchatr\u00e4ume";
            messageTitle = "Gruppenchat betreten";
            state = 8;
            expectedReply = 1109;
            requestTimeout = 30000L;
            successState = 47;
            errorState = 100;
            timeoutState = 100;
            return;

        case 242:
            if(roomNameChoice != null && isBlank(roomNameChoice.getText()))
            {
                showAlert("Es wurde kein Raumname angegeben!", 2, -1, 307, "", "Ok");
                break;
            }
            if(roomNameChoice != null && roomNameChoice.getText() != null && containsIllegalChars(roomNameChoice.getText(), false))
            {
                showAlert("Die Zeichen < > / @ : ' \" & sind im Raumnamen nicht erlaubt", 2, -1, 307, "", "Ok");
                break;
            }
            if(roomPasswordField != null && roomPasswordField.getText() != null && containsIllegalChars(roomPasswordField.getText(), false))
            {
                showAlert("Die Zeichen < > / @ : ' \" & sind im Passwort nicht erlaubt", 2, -1, 307, "", "Ok");
                break;
            }
            state = 210;
            return;

        // Same one-frame wait popup as 49 before the record is deleted in 238.
        case 243:
            showAlert("Nachricht wird gel\u00f6scht", 4, -1, -1, null, null);
            saving = false;
            state = 238;
            return;

        case 244:
            if(helpTree == null)
            {
                helpTree = new TreeList(10, 20, false);
                // triples of topic, title and text
                String[] entries = {
                    "Erste Schritte", "Login", "Gib einfach deinen Namen und dein Kennwort ein und best\u00e4tige deine Eingaben mit \"Login\". Hast du noch keine Quillo-Zugangsdaten, dann registriere dich einfach. (s. Registrierung)",
                    "Erste Schritte", "Registrierung", "Um einen Quillo-Account anzulegen, trage deinen Usernamen, ein Passwort und deine Handynummer ein. In K\u00fcrze erh\u00e4ltst du dann eine SMS mit einem Link, den du aufrufen musst. Danach ist dein Quillo-Account aktiviert und du kannst dich sofort einloggen.",
                    "Navigation", "Allgemein", "Zeig deinem Handy wo's langgeht. Nutze dazu die linke und rechte Taste (Softkeys) unterhalb des Handydisplays, die C-Taste zum L\u00f6schen, sowie die Pfeiltasten und die Auswahltaste in der Mitte. Die Funktionen der Tasten variieren je nach Programmbereich (s. Tastenbelegung)",
                    "Navigation", "Tastenbelegung", "Linker Softkey:\nIm Startbildschirm: Quillo beenden\nIn der Kontaktliste: Ein- /Ausblenden des Hauptmen\u00fcs.\nIm Chatfenster: Schlie\u00dfen\n\nRechter Softkey:\nIm Startbildschirm: Bei Quillo anmelden\nIn der Kontaktliste: Aktionsmenu ein- / ausblenden\nIm Chatfenster: Optionen\n\nC-Taste:\nDamit kannst du eingegebene Buchstaben sofort wieder l\u00f6schen.\n\nPfeiltasten:\nIn  der Kontaktliste: <links/rechts> zum Auf- und Zuklappen der jeweiligen Gruppe. <auf/ab> den Auswahlbalken auf und ab bewegen\nIm Men\u00fc: Navigation innerhalb der Men\u00fcs\n\nAuswahltaste:\nIn der Kontaktliste (Gruppe): Auf- und Zuklappen der ausgew\u00e4hlten Gruppe\nIn der Kontaktliste (Kontakt): Startet einen Chat mit dem ausgew\u00e4hlten Kontakt\nIm Men\u00fc: Ruft die gew\u00e4hlte Funktion auf\nIm Chat: Absenden einer Nachricht\nInnerhalb der Screens: z.B. Auswahl der Eintr\u00e4ge von Drop-Down-Boxen\n\n",
                    "Texte eingeben", "Allgemein", "Du kannst Texte so eingeben, wie du eine SMS schreibst. Rechts oben im Bild erscheint ein kleines Icon, welches dir den aktuellen Eingabe-Modus anzeigt. Mit der Taste \"#\" kannst du den Eingabe-Modus wechseln. \u00dcber die Taste \"1\" k\u00f6nnen Sonderzeichen wie Punkt, Semikolon, etc. eingef\u00fcgt werden.",
                    "Texte eingeben", "Eingabe-Modi:\n", "\"abc\": Alle Buchstaben klein schreiben\n\"Abc\": Erster Buchstabe gro\u00df, alle weiteren klein schreiben\n\"ABC\": Alle Buchstaben gro\u00df schreiben\n\"0-9\": Nur Zahlen eingeben\n\"T9\": Benutze die T9-Eingabe deines Handys",
                    "Eigenen Status \u00e4ndern", "Online", "Zeig anderen, dass Du online bist.",
                    "Eigenen Status \u00e4ndern", "Gespr\u00e4chig", "Schreibt mir, ich freue mich auf eure Nachricht.",
                    "Eigenen Status \u00e4ndern", "Nicht erreichbar", "Ich bin nicht da. Versuch`s doch sp\u00e4ter noch mal.",
                    "Eigenen Status \u00e4ndern", "L\u00e4nger nicht erreichbar", "Ich bin weg. Kann was l\u00e4nger dauern...",
                    "Eigenen Status \u00e4ndern", "Bitte nicht st\u00f6ren", "Will grad nicht gest\u00f6rt werden, bin aber noch im Chat.",
                    "Eigenen Statustext \u00e4ndern", "Eigenen Statustext \u00e4ndern", "Gib einen individuellen Statustext ein (z.B. \"Ich muss mal kurz weg!\") und best\u00e4tige deine Eingaben mit \"Speichern\"",
                    "Einstellungen", "Nachrichten-PopUp", "Wenn du m\u00f6chtest, werden dir neu eingegangene Nachrichten und Quillo-Alerts direkt angezeigt.",
                    "Einstellungen", "Sound", "Wenn du m\u00f6chtest, wird jede neu eingegangene Nachricht von einem Sound begleitet.",
                    "Einstellungen", "Passwort speichern", "Damit du deine Account-Daten nicht jedes Mal neu eingeben musst, kannst du dein Passwort speichern.",
                    "Einstellungen", "Vibration", "Wenn du m\u00f6chtest, vibriert dein Handy bei jeder neu eingegangenen Nachricht.",
                    "Datenverbrauch", "Datenverbrauch", "Zeigt dir, wie viel Daten (in Kilobyte) du versendet (OUT) und empfangen (IN) hast. Um den Z\u00e4hler f\u00fcr den Datenverbrauch zur\u00fcck zu setzen, w\u00e4hlst du einfach \"Reset\". Danach werden die Daten wieder gesammelt, bis du erneut \"Reset\" dr\u00fcckst. Der untere Z\u00e4hler zeigt den gesamten Datenverbrauch seit der Installation des Programms an.",
                    "Abmelden", "Abmelden", "Danach bist du ausgeloggt, aber das Programm l\u00e4uft weiter und du befindest dich wieder beim Login-Screen.",
                    "Quillo-Alerts", "Was sind Quillo-Alerts?", "Bringt dir ausgew\u00e4hlte News und Infos aufs Handy.",
                    "Quillo-Alerts", "Wie w\u00e4hle ich eine Alert-Kategorie aus?", "Die Konfiguration der Quillo-Alerts erfolgt \u00fcber die Quillo-Website www.chat-one.example",
                    "Quillo-Alerts", "Wie sehe ich, dass ich einen Quillo-Alert bekommen habe?", "Es erscheint ein extra Icon im Bild oben rechts. \u00dcber das Hauptmen\u00fc (linker Softkey) kannst du die Quillo-Alert-Nachricht \u00f6ffnen. Falls die Einstellung \"Nachrichten-PopUp\" aktiviert ist, wird der Quillo-Alert bei Eingang direkt angezeigt.",
                    "Eingehende Chatnachrichten", "Eingehende Chatnachrichten", "Es erscheint ein extra Icon oben rechts. \u00dcber Men\u00fc \"Aktionen->Chat starten\" kann beim entsprechenden Kontakt (Brief-Symbol) die Chatnachricht abgefragt werden. Falls die Einstellung \"Nachrichten-PopUp\" aktiviert ist, wird die Nachricht direkt angezeigt.",
                    "Aktionen (Gruppe)", "Neue Gruppe erstellen", "Gib den Namen der neuen Gruppe ein und best\u00e4tige die Eingabe mit \"Speichern\".",
                    "Aktionen (Gruppe)", "Gruppe l\u00f6schen", "Entfernt die ausgew\u00e4hlte Gruppe, sobald du den L\u00f6schvorgang best\u00e4tigst.",
                    "Aktionen (Gruppe)", "Gruppe umbenennen", "\u00c4ndere den Namen der gew\u00e4hlten Gruppe und best\u00e4tige die Eingabe mit \"Speichern\".",
                    "Aktionen (Gruppe)", "Kontakt hinzuf\u00fcgen", "Lade deine Freunde ein - trage die Benutzerkennung ein, w\u00e4hle das Netzwerk und lege einen Nicknamen fest. Nachdem dein Freund die Kontaktaufnahme best\u00e4tigt hat, erscheint sein Nickname in deiner Kontaktliste.",
                    "Aktionen (Gruppe)", "Gruppenchat starten", "Starte einen Chatroom, lade deine Freude ein und chatte mit mehreren Buddies gleichzeitig. \u00dcber \"Optionen\" kannst du noch weitere Freunde einladen sowie Emoticons einf\u00fcgen und zwischen laufenden Chats wechseln.",
                    "Aktionen (Kontakte)", "Notiz zu Kontakt", "F\u00fcgt eine spezielle Information zu dem gew\u00e4hlten Kontakt hinzu. Z. B. \"Treffen am Mittwoch\", \"Hat morgen Geburtstag\" oder \"Schuldet mir noch 5,- EUR\" ...",
                    "Aktionen (Kontakte)", "Chat starten", "Startet den Chat mit dem ausgew\u00e4hlten Kontakt. Schreibe deine Nachricht ins Eingabefeld und dr\u00fccke die Auswahltaste, um sie zu senden. Die Nachrichten deines Chat-Partners siehst du im Fenster dar\u00fcber. Mit den Tasten <auf/ab> kannst du hoch- und runterscrollen. \u00dcber \"Optionen\" kannst du Emoticons einf\u00fcgen und den Chat wechseln, wenn du mit mehreren Freunden gleichzeitig chatten willst. \u00dcber \"Zur\u00fcck\" kannst du den Chat entweder schliessen oder minimieren. Wenn du einen Chat schliesst, ist er weg. Wenn du ihn nur minimierst, kannst du ihn \u00fcber \"Men\u00fc->Offene Chats\" jederzeit schnell wieder aufrufen.",
                    "Aktionen (Kontakte)", "Gruppenchat starten", "Starte einen Chatroom, lade deine Freude ein und chatte mit mehreren Buddies gleichzeitig. \u00dcber \"Optionen\" kannst du noch weitere Freunde einladen sowie Emoticons einf\u00fcgen und zwischen laufenden Chats wechseln.",
                    "Aktionen (Kontakte)", "Chat-History", "Zeigt eine Aufzeichnung der letzten Chats mit dem gew\u00e4hlten Kontakt an. Du kannst dir die Chats nach Datum sortiert anzeigen lassen.",
                    "Aktionen (Kontakte)", "Kontakt umbenennen", "Gebe einen neuen Nicknamen ein und best\u00e4tige die Eingabe mit \"Speichern\"",
                    "Aktionen (Kontakte)", "Kontakt l\u00f6schen", "Entfernt den ausgew\u00e4hlten Kontakt.",
                    "Aktionen (Kontakte)", "Kontakt verschieben", "Verschiebt den gew\u00e4hlten Kontakt in eine andere Gruppe.",
                    "Aktionen (Kontakte)", "Kontakt (erneut) nach Autorisierung fragen", "Solltest du den Status einer deiner Freunde nicht mehr sehen k\u00f6nnen, kannst du ihn mit dieser Option erneut nach einer Autorisierung fragen. Dr\u00fcckt dein Freund \"Ja\", darfst du wieder sehen, wenn er online ist.",
                    "Aktionen (Kontakte)", "Statustext anschauen", "Zeigt die Statusmeldung des gew\u00e4hlten Kontakts an.",
                    "Offene Chats", "Offene Chats (in allen Men\u00fcs verf\u00fcgbar)", "Wenn du mit mehreren Freunden gleichzeitig chatten m\u00f6chtest, kannst du mit dieser Funktion schnell zwischen den laufenden Chats wechseln.",
                    "Info", "Info", "Zeigt dir Informationen \u00fcber den Hersteller dieses Programms an. Wenn du dich f\u00fcr weitere Infos interessierst, schaue doch im Internet auf den genannten Webseiten nach.",
                    "Weitere Hilfe?", "Deine Frage fehlt?", "Wenn deine Fragen bis jetzt noch nicht beantwortet sind, dann schau' doch einfach im Web unter www.chat-one.example bzw. www.chat-two.example nach oder sende uns eine Email."
                };
                String lastTopic = "";
                // Entries come in triples of topic, title and text. A folder is created only when
                // the topic differs from the previous triple's, so all triples of one topic must
                // be adjacent.
                for(int i = 0; i < entries.length; i += 3)
                {
                    if(lastTopic.equals(entries[i]))
                    {
                        helpTree.addEntry(helpTree.findItemByName(entries[i]), entries[i + 1], entries[i + 2], false, null);
                    } else
                    {
                        helpTree.addFolder(entries[i], true);
                        helpTree.addEntry(helpTree.findItemByName(entries[i]), entries[i + 1], entries[i + 2], false, null);
                    }
                    lastTopic = entries[i];
                }
                helpTree.selectIndex(0);
            }
            state = 44;
            return;

        case 245:
        {
            settings.setShowHint(hintOptions.getChecked()[0]);
            clearScreen();
            // Forces a paint with the loading label before the login screen is built.
            addDrawable(loadingLabel);
            canvas.repaint();
            canvas.serviceRepaints();
            state = 2;
            return;
        }

        // After a successful registration: hides the phone field and unchecks the registration
        // box, keeping the save-password box.
        case 246:
        {
            rightLabel.setText("Login");
            phoneField.setVisible(false);
            focusManager.removeElement(phoneField);
            loginOptions.setChecked(new boolean[] {loginOptions.getChecked()[0], false});
            state = 2;
            return;
        }

        // The right softkey on the roster toggles the group menu or the contact menu, depending on
        // the selected row, and hides the main menu. Only one of the two is open at a time.
        case 300:
        {
            if(roster.getSelected().isGroup())
                optionsMenu = groupMenu;
            else
                optionsMenu = contactMenu;
            if(optionsMenu != null)
            {
                if(optionsMenu.isVisible())
                {
                    optionsMenu.setVisible(false);
                    optionsMenu.setActive(false);
                    break;
                }
                if(mainMenu != null)
                {
                    mainMenu.setVisible(false);
                    mainMenu.setActive(false);
                }
                optionsMenu.setVisible(true);
                optionsMenu.setActive(true);
            }
            break;
        }

        // The left softkey toggles the main menu and hides the options menu.
        case 301:
            if(mainMenu != null)
            {
                if(mainMenu.isVisible())
                {
                    mainMenu.setVisible(false);
                    mainMenu.setActive(false);
                    break;
                }
                if(optionsMenu != null)
                {
                    optionsMenu.setVisible(false);
                    optionsMenu.setActive(false);
                }
                mainMenu.setVisible(true);
                mainMenu.setActive(true);
            }
            break;

        // Closing rebuilds chatMenu so its selection starts over. Opening hides closeChatMenu.
        case 302:
            if(chatMenu != null)
            {
                if(chatMenu.isVisible())
                {
                    chatMenu.setVisible(false);
                    chatMenu.setActive(false);
                    createChatMenu((ChatRoom)openChats.getCurrent());
                    break;
                }
                closeChatMenu.setVisible(false);
                closeChatMenu.setActive(false);
                chatMenu.setVisible(true);
                chatMenu.setActive(true);
            }
            break;

        // While emoticons are shown, the left softkey cancels (304), and the right softkey and
        // slot 3 insert (224). 302 then closes the chat menu.
        case 303:
            if(chatInputField != null)
                chatInputField.showEmoticons();
            softKeyActions[0] = 304;
            softKeyActions[1] = 224;
            softKeyActions[3] = 224;
            leftLabel.setText("Abbrechen");
            rightLabel.setText("Einf\u00fcgen");
            leftSoftkeySprite.setVisible(true);
            rightSoftkeySprite.setVisible(true);
            state = 302;
            return;

        case 304:
            if(chatInputField != null)
                Label.hideEmoticons();
            state = 21;
            return;

        // The chat's left softkey toggles the close menu. An open chat menu is closed through 302.
        case 306:
            if(closeChatMenu.isVisible())
            {
                closeChatMenu.setVisible(false);
                closeChatMenu.setActive(false);
                break;
            }
            closeChatMenu.setVisible(true);
            closeChatMenu.setActive(true);
            if(chatMenu.isVisible())
            {
                state = 302;
                return;
            }
            break;

        // Ok of informational alerts. It drops the popup and restores the softkeys saved by
        // showAlert, and the machine then idles at -1.
        case 307:
            popup = null;
            restoreSoftKeys();
            break;

        case 308:
            if(roomMenu != null)
            {
                if(roomMenu.isVisible())
                {
                    roomMenu.setVisible(false);
                    roomMenu.setActive(false);
                    break;
                }
                roomMenu.setVisible(true);
                roomMenu.setActive(true);
            }
            break;

        case 400:
        {
            // moving the contact failed: put it back into its old group
            currentItem.removeGroup(newGroupName);
            currentItem.addGroup(oldGroupName);
            ((RosterItem)roster.findItemByKey(newGroupName)).removeItem(currentContact);
            roster.addEntry((RosterItem)roster.findItemByKey(oldGroupName), currentContact.getDisplayName(), currentContact.getJid(), false, currentItem);
            messageText = "Der Kontakt konnte nicht verschoben werden!";
            messageTitle = "Kontakt verschieben";
            state = 100;
            return;
        }

        case 401:
            currentContact.getContactData().addGroup(pendingGroup);
            messageText = "Der Kontakt konnte nicht gel\u00f6scht werden!";
            messageTitle = "Kontakt l\u00f6schen";
            state = 100;
            return;

        case 402:
            showAlert("Es konnte keine Verbindung hergestellt werden. Bitte \u00fcberpr\u00fcfe deine Verbindungseinstellungen.", 2, -1, 2, "", "Ok");
            break;

        default:
            break;
        }
        // Every case that ends with break lands here, so the machine idles at -1 and the next
        // frames do nothing until a key or an incoming stanza sets a new state. Cases that must
        // run every frame (8, 23, 223) return with their own number instead. Cases that chain to
        // another step return with that step's number.
        state = -1;
    }

    /**
     * Renames a group locally and sends each member again with its display name and its current
     * groups. The "Unsortiert" group is never renamed.
     */
    private void renameGroup(RosterItem group, String name)
    {
        if(!group.getDisplayName().equals("Unsortiert"))
        {
            group.setNickname(name);
            Vector children;
            if((children = group.getItems()) != null)
            {
                for(int i = 0; i < children.size(); i++)
                {
                    RosterItem contact = (RosterItem)children.elementAt(i);
                    connection.setRosterItem(settings.getJid(), contact.getJid(), contact.getDisplayName(), contact.getContactData().getSubscription(), contact.getContactData().getGroups());
                }
            }
        }
    }

    /**
     * Maps show values, without case, to 0 to 6: online, chat, away, xa, dnd, unavailable,
     * unsubscribed. An unknown value counts as 0. "subscribe" sets successState to 232 and leaves
     * the roster untouched. Returns true when a roster entry was updated or a prompt is due.
     */
    private boolean updatePresence(String jid, String show, String statusText)
    {
        successState = -1;
        if(roster != null)
        {
            int presence = 0;
            if(show.toLowerCase().equals("online".toLowerCase()))
                presence = 0;
            else
            if(show.toLowerCase().equals("chat".toLowerCase()))
                presence = 1;
            else
            if(show.toLowerCase().equals("away".toLowerCase()))
                presence = 2;
            else
            if(show.toLowerCase().equals("xa".toLowerCase()))
                presence = 3;
            else
            if(show.toLowerCase().equals("dnd".toLowerCase()))
                presence = 4;
            else
            if(show.toLowerCase().equals("unavailable".toLowerCase()))
                presence = 5;
            else
            if(show.toLowerCase().equals("unsubscribed".toLowerCase()))
                presence = 6;
            else
            if(show.toLowerCase().equals("subscribe".toLowerCase()))
            {
                successState = 232;
                return true;
            }
            RosterItem contact;
            if((contact = (RosterItem)roster.findItemByKey(jid)) != null)
            {
                contact.setPresence(presence);
                if(statusText != null)
                    contact.setStatusText(statusText);
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current softkeys first, so that 307 can put them back. An action of -1 hides that
     * softkey.
     */
    private void showAlert(String text, int type, int leftAction, int rightAction, String leftText, String rightText)
    {
        saveSoftKeys();
        resetSoftKeys();
        softKeyActions[1] = rightAction;
        softKeyActions[0] = leftAction;
        popup = new AlertPanel(text, 5, 45, 118, 70, type);
        if(leftAction != -1)
        {
            leftSoftkeySprite.setVisible(true);
            leftLabel.setText(leftText);
        } else
        {
            leftSoftkeySprite.setVisible(false);
        }
        if(rightAction != -1)
        {
            rightSoftkeySprite.setVisible(true);
            rightLabel.setText(rightText);
            return;
        }
        rightSoftkeySprite.setVisible(false);
    }

    /**
     * Mode 0 codes are 303 and 34, mode 1 codes 303, 43 and 34, in the same order as the labels.
     */
    private void createChatMenu(ChatRoom chatroom)
    {
        int[] actions;
        if(chatroom.getMode() == 0)
        {
            chatMenu = new Picker(null, null, "Emoticons,Chat wechseln", ',', null, new int[] {251, 216, 198}, 0, 2, 2, 2, 0, 48, 129, 53, 129, 15, 0, 0, 1, false, false, null, -1);
            actions = new int[] {303, 34};
        } else
        {
            chatMenu = new Picker(null, null, "Emoticons,Kontakte einladen,Chat wechseln", ',', null, new int[] {251, 216, 198}, 0, 3, 3, 3, 0, 31, 114, 36, 114, 15, 0, 0, 1, false, false, null, -1);
            actions = new int[] {303, 43, 34};
        }
        chatMenu.setCodes(actions);
        chatMenu.setFocused(true);
    }

    /**
     * 5, 6 and any other value map to "offline".
     */
    private static String presenceName(int presence)
    {
        if(presence == 0)
            return "online";
        if(presence == 1)
            return "chat";
        if(presence == 2)
            return "away";
        if(presence == 3)
            return "xa";
        if(presence == 4)
            return "dnd";
        return "offline";
    }

    /**
     * Changes the text of the open popup, and does nothing when none is open.
     */
    private void updateAlertText(String text)
    {
        if(popup != null)
            popup.setMessage(text);
    }

    private void saveSoftKeys()
    {
        for(int i = 0; i < softKeyActions.length; i++)
            savedSoftKeyActions[i] = softKeyActions[i];
        savedLeftLabel = leftLabel.getText();
        savedRightLabel = rightLabel.getText();
        savedLeftVisible = leftSoftkeySprite.isVisible();
        savedRightVisible = rightSoftkeySprite.isVisible();
    }

    private void restoreSoftKeys()
    {
        for(int i = 0; i < softKeyActions.length; i++)
            softKeyActions[i] = savedSoftKeyActions[i];
        leftLabel.setText(savedLeftLabel);
        rightLabel.setText(savedRightLabel);
        leftSoftkeySprite.setVisible(savedLeftVisible);
        rightSoftkeySprite.setVisible(savedRightVisible);
    }

    /**
     * Refuses an address already on the roster in any group. Otherwise sends the add request and
     * waits up to 30 s for 1103, returning to the roster on success.
     */
    private void addContact(String jid, String nick, String group, jabber.datablocks.RosterItem item)
    {
        Vector existing;
        if((existing = roster.findAll(jid)) != null && existing.size() > 0)
        {
            showAlert((new StringBuffer()).append("Der Kontakt existiert bereits unter diesem Nickname ").append(jid).toString(), 2, -1, 307, "", "Ok");
            state = -1;
            return;
        }
        if(item == null)
        {
            currentItem = new jabber.datablocks.RosterItem();
            currentItem.setJid(jid);
            currentItem.setName(nick);
            currentItem.addGroup(group);
            currentItem.setSubscription("none");
            currentItem.setStatus(6);
        } else
        {
            currentItem = item;
        }
        requestStart = System.currentTimeMillis();
        connection.addRosterItem(nick, jid, group);
        messageText = "Fehler beim Hinzuf\u00fcgen des Kontaktes!";
        messageTitle = "Kontakt hinzuf\u00fcgen";
        state = 8;
        requestTimeout = 30000L;
        successState = 20;
        errorState = 100;
        timeoutState = 100;
        expectedReply = 1103;
    }

    /**
     * Besides the widgets, this unbinds all softkeys and resets the visible band to 15 to 145, so
     * every screen sets its own afterwards.
     */
    private void clearScreen()
    {
        resetScreen();
        focusManager.removeAllElements();
        resetSoftKeys();
        focusManager.setVisibleTop(15);
        focusManager.setVisibleBottom(145);
        FocusManager.scrollOffset = 0;
    }

    public final synchronized void start()
    {
        resume();
        // Discards key presses made before the loop starts.
        canvas.takePressedKeys();
        runThread = new Thread(this);
        runThread.start();
    }

    public final synchronized void stop()
    {
        // The loop ends at its next check. Drawables are dropped, and the session is logged out
        // only when it was connected.
        runThread = null;
        if(soundPlayer != null)
            soundPlayer.stop();
        drawableCount = 0;
        removeCount = 0;
        for(int i = 0; i < 64; i++)
        {
            drawablesToRemove[i] = null;
            drawables[i] = null;
        }
        if(connection != null && connected)
        {
            notesLoaded = false;
            connection.logout();
        }
        Mabber20.clearImages();
        Mabber20.releaseFonts();
    }

    /**
     * Paint order is background, softkeys, drawables, headline, presence icon, focused widget,
     * scroll arrows, indicator icons, menus and popup. The focused widget is painted after the
     * headline, so the headline never covers it.
     */
    public final void paint(Graphics graphics)
    {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 128, 160);
        if(state == 0)
        {
            if(splashImage != null)
                graphics.drawImage(splashImage, 34, 43, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(249, 102, 21);
            graphics.drawRect(23, 126, 81, 5);
            // The bar fills 78 px at 100 %, e.g. progress 80 gives 62 px.
            graphics.fillRect(25, 128, (78 * loadProgress) / 100, 2);
            return;
        }
        backgroundSprite.paint(graphics);
        leftSoftkeySprite.paint(graphics);
        rightSoftkeySprite.paint(graphics);
        leftLabel.paint(graphics);
        rightLabel.paint(graphics);
        Widget focused = focusManager.getFocusedItem();
        for(int i = 0; i < drawableCount; i++)
        {
            // Widgets handled by the focus manager are clipped to the band y 12 to 146.
            if(focusManager.contains(drawables[i]))
                graphics.setClip(0, 12, 128, 135);
            if(drawables[i].isVisible() && drawables[i] != focused)
                drawables[i].paint(graphics);
            graphics.setClip(0, 0, 128, 160);
        }
        headlineBackground.paint(graphics);
        headline.paint(graphics);
        if(roster != null && isDrawn(roster))
            graphics.drawImage(presenceIcon, 5, 3, Graphics.TOP | Graphics.LEFT);
        if(focused != null)
            focused.paint(graphics);
        if(focusManager.hasMoreAbove())
            graphics.drawImage(arrowUpImage, 120, 17, Graphics.TOP | Graphics.LEFT);
        if(focusManager.hasMoreBelow())
            graphics.drawImage(arrowDownImage, 120, 134, Graphics.TOP | Graphics.LEFT);
        // leave room in the headline for the indicator icons
        if(alertPending)
        {
            // Room kept free at the right of the headline for the indicator icons: 59 px with
            // alerts, 44 with unread messages, 23 for an input-mode icon.
            headlineOffset = 59;
        } else
        if(unreadMessages)
        {
            headlineOffset = 44;
        } else
        if(focused instanceof Label)
        {
            if(((Label)focused).hasInputModeIcon())
                headlineOffset = 23;
        } else
        {
            headlineOffset = 0;
        }
        // Bar width is 128 minus x minus the offset, e.g. x 0 with unread messages gives 84.
        if(128 - headline.getX() - headlineOffset != headline.getBarWidth())
            headline.setBarWidth(128 - headline.getX() - headlineOffset);
        if(unreadMessages && state != 2)
            graphics.drawImage(messageIcon, 87, 0, Graphics.TOP | Graphics.LEFT);
        if(alertPending && state != 2)
            graphics.drawImage(alertIcon, 70, 0, Graphics.TOP | Graphics.LEFT);
        if(optionsMenu != null && optionsMenu.isVisible())
            optionsMenu.paint(graphics);
        if(mainMenu != null && mainMenu.isVisible())
            mainMenu.paint(graphics);
        if(chatMenu != null && chatMenu.isVisible())
            chatMenu.paint(graphics);
        if(closeChatMenu != null && closeChatMenu.isVisible())
            closeChatMenu.paint(graphics);
        if(roomMenu != null && roomMenu.isVisible())
            roomMenu.paint(graphics);
        if(popup != null)
            popup.paint(graphics);
    }

    public final void setLoadProgress(int progress)
    {
        loadProgress = progress;
        if(canvas.isShown())
        {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    public final void pause()
    {
        paused = true;
        // Only a session that never reached the roster is dropped: connection, roster and run
        // thread go, and resume restarts at the login screen. A connected session keeps its state.
        if(!connected && state > 1)
        {
            try
            {
                if(connection != null)
                    connection.disconnect();
                connection = null;
                roster = null;
                runThread = null;
            }
            catch(Exception exception)
            {
                System.out.println(exception);
            }
        }
        if(soundPlayer != null)
            soundPlayer.stop();
    }

    public static int getState()
    {
        return state;
    }

    public final boolean isConnected()
    {
        return connected;
    }

    public final void resume()
    {
        paused = false;
        // Restarts the loop at the login screen under the same condition as pause.
        if(!connected && state > 1)
        {
            state = 2;
            runThread = new Thread(this);
            runThread.start();
        }
    }

    /**
     * Holds at most 64 widgets in paint order. A widget already present, or one past the limit, is
     * ignored and null returned.
     */
    private static Widget addDrawable(Widget widget)
    {
        if(drawableCount < 64 && !isDrawn(widget))
        {
            drawables[drawableCount++] = widget;
            return widget;
        }
        return null;
    }

    /**
     * Scans all 64 slots. Slots past drawableCount are always null because resetScreen and removal
     * clear them.
     */
    private static boolean isDrawn(Widget widget)
    {
        for(int i = 0; i < drawables.length; i++)
            if(drawables[i] == widget)
                return true;

        return false;
    }

    /**
     * Removal is only queued here and applied at the end of the next handleInput.
     */
    private static void removeDrawable(Widget widget)
    {
        drawablesToRemove[removeCount++] = widget;
    }

    /**
     * Shifts the later widgets down, so paint order is kept.
     */
    private static synchronized void removeScheduledDrawables()
    {
        for(int i = 0; i < removeCount; i++)
        {
            int index;
            for(index = 0; index < drawableCount && drawables[index] != drawablesToRemove[i]; index++) { }
            if(index < drawableCount)
            {
                for(int j = index; j < drawableCount - 1; j++)
                    drawables[j] = drawables[j + 1];
                drawables[--drawableCount] = null;
            }
            drawablesToRemove[i] = null;
        }
        removeCount = 0;
    }

    /**
     * Nulls the per-screen widgets. Screens test these fields for null to decide whether to
     * rebuild or keep what the user entered. Roster, headline, noteField and statusTextField are
     * kept.
     */
    private synchronized void resetScreen()
    {
        drawableCount = 0;
        removeCount = 0;
        for(int i = 0; i < 64; i++)
        {
            drawablesToRemove[i] = null;
            drawables[i] = null;
        }
        if(optionsMenu != null)
        {
            optionsMenu.setVisible(false);
            optionsMenu.setActive(false);
        }
        if(mainMenu != null)
        {
            mainMenu.setVisible(false);
            mainMenu.setActive(false);
        }
        if(closeChatMenu != null)
        {
            closeChatMenu.setVisible(false);
            closeChatMenu.setActive(false);
        }
        if(roomMenu != null)
        {
            roomMenu.setVisible(false);
            roomMenu.setActive(false);
        }
        chatMenu = null;
        popup = null;
        chatInputField = null;
        chatLog = null;
        usernameField = null;
        nicknameField = null;
        groupChoice = null;
        serverChoice = null;
        renameField = null;
        groupNameField = null;
        inviteList = null;
        inviteJids = null;
        chatNicknameField = null;
        roomNameChoice = null;
        roomPasswordField = null;
        conferenceServerChoice = null;
        loginOptions = null;
        settingsOptions = null;
        loginField = null;
        passwordField = null;
        phoneField = null;
        alertText = null;
        alertCounter = null;
        alertEmpty = null;
        pendingJid = "";
        pendingNick = "";
        pendingGroup = "";
        currentContact = null;
        currentItem = null;
        openChatsList = null;
        hintText = null;
        hintOptions = null;
    }

    private void clearMenus()
    {
        optionsMenu = null;
        mainMenu = null;
        closeChatMenu = null;
        roomMenu = null;
        chatMenu = null;
    }

    public static KeyCanvas getCanvas()
    {
        return canvas;
    }

    /**
     * Unbinds every slot and hides both softkey labels.
     */
    private void resetSoftKeys()
    {
        for(int i = 0; i < softKeyActions.length; i++)
            softKeyActions[i] = -1;

        if(leftLabel != null)
            leftLabel.setText("");
        if(rightLabel != null)
            rightLabel.setText("");
        if(leftSoftkeySprite != null)
            leftSoftkeySprite.setVisible(false);
        if(rightSoftkeySprite != null)
            rightSoftkeySprite.setVisible(false);
    }

    /**
     * Resets the request bookkeeping after a reply or a timeout. successState and errorState fall
     * back to -1 (idle), and requestTimeout 0 switches off the timeout check in state 8.
     */
    private void clearTimeout()
    {
        successState = -1;
        errorState = -1;
        timeoutState = 0;
        expectedReply = 0;
        requestTimeout = 0L;
    }

    public static void setState(int newState)
    {
        state = newState;
    }

    /**
     * Truncates to two decimals with a comma. For example, 1536 bytes gives "1,50 kB", 5000 gives
     * "4,88 kB", and 2621440 gives "2,50 MB".
     */
    private String formatBytes(long bytes)
    {
        if(bytes >= 1048576L)
        {
            long fraction = ((bytes % 1048576L) * 100L) / 1048576L;
            return (new StringBuffer()).append(bytes / 1048576L).append(",").append(twoDigits(fraction)).append(" MB").toString();
        }
        long fraction = ((bytes % 1024L) * 100L) / 1024L;
        return (new StringBuffer()).append(bytes / 1024L).append(",").append(twoDigits(fraction)).append(" kB").toString();
    }

    /**
     * The fraction is 0 to 99 and is padded to two digits, e.g. 5 becomes "05".
     */
    private static String twoDigits(long value)
    {
        if(value < 10L)
            return (new StringBuffer()).append("0").append(value).toString();
        return (new StringBuffer()).append(value).append("").toString();
    }

    /**
     * Adding again is harmless, because addDrawable ignores a widget already drawn.
     */
    private void showHeadline(boolean visible)
    {
        addDrawable(headline);
        headline.setVisible(visible);
        headlineBackground.setVisible(visible);
    }

    private static boolean containsIllegalChars(String text, boolean strict)
    {
        // both lists are separated by \u00b3
        String strictChars = "#\u00b3=\u00b3?\u00b3,\u00b3.\u00b3;\u00b3!\u00b3-\u00b3(\u00b3)\u00b3~\u00b3$\u00b3+\u00b3*\u00b3\\\u00b3[\u00b3]\u00b3\u00a7\u00b3\u00e4\u00b3\u00fc\u00b3\u00f6\u00b3\u00df\u00b3 \u00b3%\u00b3|\u00b3_";
        String xmlChars = "<\u00b3>\u00b3/\u00b3@\u00b3:\u00b3'\u00b3\"\u00b3&";
        if(text != null)
        {
            String lower = text.toLowerCase();
            if(strict)
            {
                String[] chars = Mabber20.split(strictChars, '\u00b3');
                for(int i = 0; i < chars.length; i++)
                    if(lower.indexOf(chars[i]) > -1)
                        return true;
            }
            String[] chars = Mabber20.split(xmlChars, '\u00b3');
            for(int i = 0; i < chars.length; i++)
                if(lower.indexOf(chars[i]) > -1)
                    return true;
        }
        return false;
    }

    /**
     * Only space characters count as blank. Null and "" are blank, and a tab is not.
     */
    private static boolean isBlank(String text)
    {
        if(text != null && text.length() != 0)
        {
            char[] chars = text.toCharArray();
            for(int i = 0; i < chars.length; i++)
                if(chars[i] != ' ')
                    return false;

            return true;
        }
        return true;
    }

    /**
     * Saves only mode 0 chats and returns the result of the last one saved, or 1 when there is
     * none.
     */
    private static int saveChats(Vector chats)
        throws Exception
    {
        int result = 1;
        for(int i = 0; i < chats.size(); i++)
        {
            ChatRoom chatroom;
            if((chatroom = (ChatRoom)chats.elementAt(i)).getMode() == 0)
                result = chatroom.saveLog();
        }
        return result;
    }
}
