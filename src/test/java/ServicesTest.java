import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The service directory (点播): navigation, previews of images and ring tones, sending to buddies. */
public class ServicesTest extends ClientTestBase {
    File media;

    /** The stand-in serves a copy of its media folder, so a test can take a file away. */
    @Override
    public void startClient() throws Exception {
        File data = Files.createTempDirectory("svc").toFile();
        media = new File(data, "media");
        media.mkdir();
        data.deleteOnExit();
        media.deleteOnExit();
        for (File f : new File("stubs/server/media").listFiles()) {
            File copy = new File(media, f.getName());
            Files.copy(f.toPath(), copy.toPath());
            copy.deleteOnExit();
        }
        server = StandInServer.start(0, data);
        startMidlet();
    }

    String[] tom;

    /** Registers Tom and logs him in; the buddy list then holds the service entry. */
    void logIn() throws Exception {
        tom = register("Tom", "13800000001");
        login(tom[0], tom[1]);
    }

    /** Moves the buddy-list cursor from the top onto the row the test picks. */
    static void cursorTo(Object row) {
        keys('3');
        for (int i = canvas().displayItems.indexOf(row); i > 0; i--) keys(DOWN);
    }

    static FriendEntry group(String name) {
        for (Object row : canvas().displayItems)
            if (row instanceof FriendEntry && ((FriendEntry) row).name.equals(name)) return (FriendEntry) row;
        return null;
    }

    /** Opens the group 邦邦乐园 in the buddy list and selects its service entry (SEL). */
    static void openHall() throws Exception {
        FriendEntry hall = group("邦邦乐园");
        cursorTo(hall);
        keys(SELECT, DOWN, SELECT);
        waitState(38, 5000);
    }

    /** Selects the link with this title on the link list and waits for the next screen. */
    static void open(String title) throws Exception {
        Vector links = BBTMIDlet.instance.session.serviceLinks;
        for (int i = 0; !((AppInfo) links.elementAt(i)).title.equals(title); i++) keys(DOWN);
        keys(SELECT);
        waitFor("reply to " + title, 5000, () -> canvas().state != 11);
    }

    /** Waits for the messages that were kept for Tom until his login. */
    static void awaitMessages(int n) throws Exception {
        waitFor("messages", 5000, () -> BBTMIDlet.instance.session.chatLog.size() == n);
    }

    static String titles() {
        StringBuffer b = new StringBuffer();
        for (Object o : BBTMIDlet.instance.session.serviceLinks) b.append(((AppInfo) o).title).append(',');
        return b.toString();
    }

    /** The screen's text without the line breaks wrapText chose, which depend on the font. */
    static String text() {
        return String.join("", canvas().promptLines);
    }

    /** Paints the canvas as the device does; counts the nearly black (dark) or white pixels in x, y, w, h. */
    static int shade(int x, int y, int w, int h, boolean dark) {
        int[] rgb = new int[w * h];
        paint().getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int p : rgb) {
            int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
            if (dark ? Math.max(r, Math.max(g, b)) < 0x40 : Math.min(r, Math.min(g, b)) > 0xf0) n++;
        }
        return n;
    }

    @Test
    public void directoryOpensLevelsAndGoesBack() throws Exception {
        logIn();
        openHall();
        assertEquals("图片,铃声,", titles());
        open("图片");
        assertState(38);
        assertEquals("flower,map,sunset,", titles());
        assertEquals("图片", canvas().serviceTitle);
        open("flower");
        assertState(44);
        assertEquals("flower---邦邦乐园flower.png (235字节)", text());
        keys(RIGHT_SOFT);                       // 后退: the picture list again
        waitState(38, 5000);
        assertEquals("flower,map,sunset,", titles());
        keys(RIGHT_SOFT);
        waitFor("top level", 5000, () -> canvas().state == 38 && titles().equals("图片,铃声,"));
        keys(LEFT_SOFT);                        // 取消: back to the buddy list
        assertState(4);
        assertNull(BBTMIDlet.instance.session.serviceLinks);
    }

    @Test
    public void imagePreviewShowsAndScrolls() throws Exception {
        logIn();
        openHall();
        open("图片");
        open("map");
        keys(LEFT_SOFT);
        choose("预览");
        waitState(40, 5000);
        assertEquals(240, canvas().promptImage.getWidth());
        assertTrue("点播 on the left soft key", shade(0, 176, 50, 32, true) > 0);
        assertTrue("the item's title", shade(55, 182, 60, 18, false) > 0);
        keys(RIGHT, RIGHT, DOWN);
        assertEquals(20, canvas().imageOffsetX);
        assertEquals(10, canvas().imageOffsetY);
        for (int i = 0; i < 12; i++) keys(RIGHT);
        assertEquals("panned to the right edge", 240 - 144, canvas().imageOffsetX);
        keys(RIGHT_SOFT);
        assertState(44);
        assertNull(canvas().promptImage);
    }

    @Test
    public void ringTonePreviewPlaysAndIsReleased() throws Exception {
        logIn();
        openHall();
        open("铃声");
        open("chime");
        keys(LEFT_SOFT);
        choose("预览");                              // the emulator reports no audio types
        assertState(39);
        assertEquals("您的手机无法播放这种格式的铃声！", text());
        keys(RIGHT_SOFT);
        BBTMIDlet.supportedContentTypes = new String[] {"audio/midi", "audio/x-wav"};
        keys(LEFT_SOFT);
        choose("预览");
        waitState(39, 5000);
        assertEquals("铃声播放中...", text());
        assertNotNull(BBTMIDlet.instance.session.player);
        keys(RIGHT_SOFT);                       // leaving the screen releases the player
        assertState(44);
        assertNull(BBTMIDlet.instance.session.player);
        keys(LEFT_SOFT);
        choose("预览");
        waitFor("player", 5000, () -> BBTMIDlet.instance.session.player != null);
        BBTMIDlet.display.setCurrent(new Alert("来电"));   // something else takes the screen
        waitFor("player released", 5000, () -> BBTMIDlet.instance.session.player == null);
    }

    @Test
    public void failedRequestsGoBack() throws Exception {
        logIn();
        openHall();
        open("图片");
        new File(media, "sunset.png").delete();    // gone from the server meanwhile
        open("sunset");                           // SEL fails: the list is fetched again
        waitFor("list again", 5000, () -> canvas().state == 38 && titles().equals("flower,map,"));
        assertEquals(2, BBTMIDlet.instance.session.navHistory.size());
        open("map");
        new File(media, "map.png").delete();
        keys(LEFT_SOFT);
        choose("预览");                              // GSC fails
        waitState(40, 5000);
        assertEquals("数据下载失败！", text());
    }

    @Test
    public void itemsAreSentToBuddy() throws Exception {
        tom = register("Tom", "13800000001");
        PeerClient ann = new PeerClient(server, "Ann", "13800000002").login();
        ann.send("&CMD=MSG&TO=" + tom[0] + "@bbt.local&TY=0&TXT=hi");   // Tom then knows Ann
        login(tom[0], tom[1]);
        awaitMessages(1);
        openHall();
        open("图片");
        open("flower");
        keys(LEFT_SOFT);
        choose("点播");                              // asks for the buddy's number
        assertState(43);
        keys(SELECT);
        enter(ann.number, "确定");
        keys(LEFT_SOFT);
        assertState(44);
        assertTrue(ann.await("TY=5&TXT=为您点播了图片:flower", 5000));
        assertTrue(ann.events.indexOf("&SID=101&TARGET=" + server.host() + "/media/flower.png#") > 0);

        keys(RIGHT_SOFT);
        waitState(38, 5000);
        keys(LEFT_SOFT);                           // to the buddy list: 给他/她点播 on Ann's row
        cursorTo(group("陌生人"));
        keys(SELECT, DOWN, LEFT_SOFT);
        choose("给他/她点播");
        waitState(38, 5000);
        open("铃声");
        open("ding");
        keys(LEFT_SOFT);
        choose("点播");                              // goes to Ann straight away
        assertTrue(ann.await("TY=4&TXT=为您点播了铃声:ding", 5000));
        assertTrue(ann.events.indexOf("&SID=203&TARGET=" + server.host() + "/media/ding.mid#") > 0);
    }

    @Test
    public void receivedItemsAreBrowsed() throws Exception {
        tom = register("Tom", "13800000001");
        PeerClient ann = new PeerClient(server, "Ann", "13800000002").login();
        String to = "&CMD=MSG&TO=" + tom[0] + "@bbt.local&TARGET=" + server.host() + "/media/";
        ann.send(to + "map.png&TY=5&SID=102&TXT=为您点播了图片:map");
        ann.send(to + "chime.mid&TY=4&SID=202&TXT=为您点播了铃声:chime");
        BBTMIDlet.supportedContentTypes = new String[] {"audio/midi"};
        login(tom[0], tom[1]);
        awaitMessages(2);
        keys('5');                                // the newest message: the ring tone
        NewMessageForm form = waitCurrent(NewMessageForm.class);
        command("浏览");
        waitState(41, 5000);
        assertNotNull(BBTMIDlet.instance.session.player);
        keys(RIGHT_SOFT);
        assertNull(BBTMIDlet.instance.session.player);
        assertSame(form, waitCurrent(NewMessageForm.class));
        command("聊天记录");
        assertState(31);
        keys(DOWN, SELECT);                       // the older one: the picture
        waitCurrent(ChatHistoryForm.class);
        command("浏览");
        waitState(42, 5000);
        assertEquals(240, canvas().promptImage.getWidth());
        keys(RIGHT_SOFT);
        waitCurrent(ChatHistoryForm.class);
    }
}
