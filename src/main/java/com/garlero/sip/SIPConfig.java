/*
 * Holds SIP user-agent settings for one app-wide instance, along with shared constants: setting
 * key names, defaults, server endpoints, numeric result codes and a message table for some of
 * those codes. getInstance creates the single instance lazily from a Context. Its constructor runs
 * init, which fills a missing username and realm from contact_url and turns string options set to
 * the NONE marker into null. parseLine applies one key=value line to the instance fields. Given a
 * SipProvider, initContactAddress builds contact_url and from_url, but only where they are still
 * null.
 */
package com.garlero.sip;

import android.content.Context;
import android.os.Build;

import com.zoolu.sip.address.NameAddress;
import com.zoolu.sip.provider.SipProvider;
import com.zoolu.sip.provider.SipStack;
import com.zoolu.tools.Configure;
import com.zoolu.tools.Parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Every instance field is public and mutable, and nothing guards it with a lock; only getInstance
 * is synchronized.
 */
public class SIPConfig {

    /**
     * Setting key names. parseLine below matches its own literal keys, not these constants.
     */
    public final static String CONFIG_SERVER = "Server";
    public final static String CONFIG_SERVERDOMAIN = "ServerDomain";
    public final static String CONFIG_SERVERADDR = "ServerAddr";
    public final static String CONFIG_SERVERPORT = "ServerPort";
    public final static String CONFIG_PROTOCOL = "protocol";
    public final static String CONFIG_PORT = "port";
    public final static String CONFIG_FROMUSER = "fromuser";
    public final static String CONFIG_WLAN = "wlan";
    public final static String CONFIG_EDGE = "edge";
    public final static String CONFIG_3G = "3g";
    public final static String CONFIG_KEEPON = "keepon";

    /**
     * Neither init nor parseLine reads these defaults; the instance fields further down carry
     * their own initial values.
     */
    public final static String DEFAULT_USERNAME = "";
    public final static String DEFAULT_PASSWORD = "";
    public final static String DEFAULT_FROMUSER = "";
    public final static String DEFAULT_PROTOCOL = "udp";
    public final static int DEFAULT_LOCALPORT = 5071;
    public final static boolean DEFAULT_WLAN = true;
    public final static boolean DEFAULT_EDGE = true;
    public final static boolean DEFAULT_3G = true;
    public final static boolean DEFAULT_VPN = false;
    public final static String DEFAULT_PLAINPASSWD = "";

    /**
     * Primary and secondary endpoints, each given as a domain, a port and a host:port string whose
     * port matches the separate port field.
     */
    public final static String MASTER_SERVERDOMAIN = "sip.voip.example";
    public final static int MASTER_SERVERPORT = 6060;
    public final static String MASTER_SERVER = "203.0.113.10:6060";
    public final static String SLAVE_SERVERDOMAIN = "sip2.voip.example";
    public final static int SLAVE_SERVERPORT = 6060;
    public final static String SLAVE_SERVER = "203.0.113.10:6060";

    /**
     * These are non-final statics, so any code may change them for the whole process.
     */
    public static boolean LOG_ENABLE = false;
    public static boolean ENCRYPT_ENABLE = false;
    /**
     * Result codes: -1, 0 and 1 first, then groups by high byte: 0x1xx (256 to 260), 0x2xx, 0x3xx
     * and 0x400. Because they are non-final, reassigning one after class loading does not change
     * the keys already stored in callRR.
     */
    public static int RR_FAILED = -1;
    public static int RR_UNSPECIFIED = 0;
    public static int RR_OK = 1;
    public static int RR_CONNECT_FAIL = 0x100;
    public static int RR_TRANSPORT_ERROR = 0x101;
    public static int RR_SERVER_DOWN = 0x102;
    public static int RR_SERVER_BUSY = 0x103;
    public static int RR_INVALID_ADDRESS = 0x104;
    public static int RR_AUTH_FAIL = 0x200;
    public static int RR_VERSION_FAIL = 0x201;
    public static int RR_NOT_FOUND = 0x202;
    public static int RR_DUPLICATE_LOGIN = 0x203;
    public static int RR_REFUSE = 0x204;
    public static int RR_SERVER_INTERNAL_ERROR = 0x205;
    public static int RR_FILTERED = 0x206;
    public static int RR_CAPABILITY_UNSUPPORT = 0x207;
    public static int RR_OFFLINE = 0x208;
    public static int RR_PROTOCOL_ERROR = 0x209;
    public static int RR_CYPHER_UNSUPPORT = 0x20a;
    public static int RR_CODEC_ERROR = 0x20b;
    public static int RR_IGNORED = 0x20c;
    public static int RR_SERVICE_NOT_AVAILABLE = 0x20d;
    public static int RR_INFO_MISSING = 0x20e;
    public static int RR_DURATION_LIMIT = 0x20f;
    public static int RR_INVALID_NUMBER = 0x210;
    public static int RR_SERVER_FULL = 0x211;
    public static int RR_BUSY = 0x212;
    public static int RR_TOO_FREQUENT = 0x213;
    public static int RR_KICKED = 0x214;
    public static int RR_LOCKED = 0x215;
    public static int RR_BLOCKED = 0x216;
    public static int RR_SERVICE_FORBID = 0x217;

    public static int RR_UNKNOWN_ERROR = 0x300;
    public static int RR_TIMEOUT = 0x301;
    public static int RR_FORWARD = 0x302;

    public static int RR_OUT_OF_BALANCE = 0x303;
    public static int RR_INTERRUPTED = 0x304;
    public static int RR_DEVICE_ERROR = 0x305;
    public static int RR_BALANCE_EXPIRE = 0x306;
    public static int RR_NO_ANSWER = 0x307;
    public static int RR_NOT_CHANGED = 0x308;
    public static int RR_USER_CLIENT_MISMATCH = 0x309;
    public static int RR_TOO_MANY_CLIENT_PER_COMPUTER = 0x30a;
    public static int RR_FILE_ERROR = 0x400;

    /**
     * Built once in an instance initializer of an anonymous HashMap subclass. The reference is
     * final but the contents can still be changed. It holds message text for exactly 14 of the
     * result codes.
     */
    public static final Map<Integer, String> callRR = new HashMap<Integer, String>(){
	// Needed because the anonymous subclass inherits Serializable from HashMap.
	private static final long serialVersionUID = -4224780858138596926L;

	{
            // A code without an entry, such as RR_OK or RR_AUTH_FAIL, makes get return null, so a
            // caller must handle a missing message.
            put(RR_FAILED, "抱歉，呼叫失败，请检查您呼叫的号码或稍后再试。");
            put(RR_UNSPECIFIED, "抱歉，呼叫失败，请稍后再试。");
            put(RR_BUSY, "抱歉，您呼叫的用户忙，请稍后再试。");
            put(RR_OFFLINE, "抱歉，您呼叫的号码不在线，请稍后再试。");
            put(RR_INVALID_NUMBER, "抱歉，您呼叫的号码无效。");
            put(RR_SERVICE_FORBID, "抱歉，系统暂不支持该业务。");
            put(RR_SERVICE_NOT_AVAILABLE, "抱歉，服务暂不可用，请稍后再试。");
            put(RR_LOCKED, "您的账号已被冻结，如有疑问，请联系客服。");
            put(RR_BLOCKED, "抱歉，您所呼叫的号码因涉及违规操作，已被禁止呼叫。");
            put(RR_TIMEOUT, "抱歉，呼叫超时。");
            put(RR_OUT_OF_BALANCE, "抱歉，您的余额不足，请立即充值或获取更多免费时长后再试。");
            put(RR_BALANCE_EXPIRE, "抱歉，您的账户余额已过期，请立即充值或获取更多免费时长。");
            put(RR_NO_ANSWER, "抱歉，您呼叫的号码没有应答，请稍后再试。");
            put(RR_TOO_FREQUENT, "抱歉，您所呼叫的号码被禁止呼叫，或因被过于频繁的呼叫而被临时禁止呼叫，请稍后再试。");
        }
    };

    /**
     * Overwritten with Build.MODEL each time an instance is constructed.
     */
    public static String devMode = "Unkonw";
    /**
     * These are static, yet parseLine assigns them through this, so a value parsed into any
     * instance becomes visible to all.
     */
    public static String ua_jar = "lib/ua.jar";
    public static String contacts_file = "contacts.lst";

    public static int docked = -1;
    public static int headset = -1;
    public static int bluetooth = -1;

    /**
     * Holds the lazily created singleton; it stays null until getInstance first runs.
     */
    private static SIPConfig sipConfig = null;

    /**
     * Synchronized so that concurrent first calls create only one instance. The Context is used
     * only on that first call and ignored after it.
     */
    public static synchronized SIPConfig getInstance(Context c) {
        if (sipConfig == null) {
            sipConfig = new SIPConfig(c);
        }
        return sipConfig;
    }

    /**
     * An unsynchronized read that returns null if getInstance has never been called.
     */
    public static SIPConfig getSIPConfig() {
        return sipConfig;
    }

    /**
     * Has no initializer, so it is false until something assigns it.
     */
    public static boolean on_wlan ;

    /**
     * Identity and credentials. Null means unset; init and initContactAddress fill some of these
     * when they are still null.
     */
    public String from_url = null;
    public String contact_url = null;
    public String username = null;
    public String realm = null;
    public String passwd = null;
    /**
     * 0x14 is 20 and 0x1e is 30.
     */
    public int refresh_time = 0x14;
    public int restart_time = 0x1e;
    public String qvalue = null;
    public boolean mmtel = false;

    /**
     * Registration and call-control options. The *_time fields start at -1, and the auto_accept
     * key in parseLine sets accept_time to 0 for yes or back to -1 otherwise.
     */
    public boolean do_register = false;
    public boolean do_unregister = false;
    public boolean do_unregister_all = false;
    public int expires = 3600;
    public long keepalive_time = 0L;
    public String call_to = null;
    public int accept_time = -1;
    public int hangup_time = -1;
    public int transfer_time = -1;
    public int re_invite_time = -1;
    public String redirect_to = null;
    public String transfer_to = null;
    public boolean no_offer = false;
    public boolean no_prompt = false;

    /**
     * Media direction and file options. send_file and recv_file are reset to null by init when
     * they hold the NONE marker.
     */
    public boolean audio = true;
    public boolean video = false;
    public boolean recv_only = false;
    public boolean send_only = false;
    public boolean send_tone = false;
    public String send_file = null;
    public String recv_file = null;

    /**
     * audio_codecs holds 18, 8 and 0 in decimal, in that order. At 8000 samples per second with
     * one-byte samples, a 160-sample frame spans 20 ms (160 / 8000 = 0.02 s).
     */
    public int audio_port = 21000;
    public int[] audio_codecs = {0x12, 8, 0};
    public int dtmf_avp = 101;
    public int audio_sample_rate = 8000;
    public int audio_sample_size = 1;
    public int audio_frame_size = 160;
    public int video_port = 21070;
    public int video_avp = 103;

    public Context context;

    /**
     * init runs while the fields still hold their initializers. At this point contact_url is null,
     * so realm stays null, username becomes "user" and the NONE checks find nothing to clear.
     */
    public SIPConfig(Context c) {
        this.context = c;
        init();
    }

    /**
     * Derives missing identity fields, then turns NONE markers into null. Because of this, a later
     * null check treats "none" exactly like an absent value.
     */
    private void init() {
        // Records the device model in the shared static on every construction.
        devMode = Build.MODEL;
        // Realm comes from the host part of contact_url; for example, sip:user@host gives "host".
        if ((this.realm == null) && (this.contact_url != null)) {
            NameAddress name_addr = new NameAddress(this.contact_url);
            this.realm = name_addr.getAddress().getHost();
        }
        // Username is chosen in order: keep an existing value, else take the user part of
        // contact_url, else use the literal "user".
        if (this.username == null) {
            if (this.contact_url != null) {
                NameAddress name_addr = new NameAddress(this.contact_url);
                this.username = name_addr.getAddress().getUserName();
            } else {
                this.username = "user";
            }
        }
        // The comparison with Configure.NONE ignores case, so any capitalisation of the marker
        // clears the option.
        if ((this.call_to != null) && (this.call_to.equalsIgnoreCase(Configure.NONE))) {
            this.call_to = null;
        }
        if ((this.redirect_to != null) && (this.redirect_to.equalsIgnoreCase(Configure.NONE))) {
            this.redirect_to = null;
        }
        if ((this.transfer_to != null) && (this.transfer_to.equalsIgnoreCase(Configure.NONE))) {
            this.transfer_to = null;
        }

        if ((this.send_file != null) && (this.send_file.equalsIgnoreCase(Configure.NONE))) {
            this.send_file = null;
        }
        // Same NONE rule as above, applied to the receive file.
        if ((this.recv_file != null) && (this.recv_file.equalsIgnoreCase(Configure.NONE)))
            this.recv_file = null;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Fills contact_url and from_url only when they are null, so a value set earlier by parseLine
     * is kept as is. Username must be non-null, or the text "null" ends up in the URL.
     */
    public void initContactAddress(SipProvider sip_provider) {
        if (this.contact_url == null) {
            // Starts with sip:username@viaAddress; a port and a transport parameter may be
            // appended after it.
            this.contact_url = ("sip:" + this.username + "@" + sip_provider.getViaAddress());
            // The port is added only when it differs from SipStack.default_port. For example,
            // local port 5071 gives sip:user@host:5071.
            if (sip_provider.getPort() != SipStack.default_port) {
                this.contact_url = (this.contact_url + ":" + sip_provider.getPort());
            }
            // A transport parameter is added for anything but the exact lowercase "udp". For
            // example, tcp turns the address into sip:user@host:5071;transport=tcp.
            if (!sip_provider.getDefaultTransport().equals("udp")) {
                this.contact_url = (this.contact_url + ";transport=" + sip_provider.getDefaultTransport());
            }
        }
        // from_url copies the finished contact address, including any port and transport suffix.
        if (this.from_url == null) {
            this.from_url = this.contact_url;
        }
    }

    /**
     * Applies one configuration line. Keys are matched case-sensitively, and a line with an
     * unknown key changes nothing.
     */
    protected void parseLine(String line) {
        Parser par;
        int index;
        String attribute;
        index = line.indexOf("=");
        // index > 0 requires a non-empty key. A line with no '=' or starting with '=' uses the
        // whole untrimmed line as the key with an empty parser, so it matches only when the line
        // is exactly a key name.
        if (index > 0) {
            // The key is trimmed, and the parser starts just after the '=', so "expires = 600"
            // yields key "expires".
            attribute = line.substring(0, index).trim();
            par = new Parser(line, index + 1);
        } else {
            attribute = line;
            par = new Parser("");
        }
        // URL-like values use getRemainingString().trim(), which keeps inner spaces, such as a
        // display name before <sip:...>. A yes/no flag is true when its value starts with y in
        // either case: "Yes" gives true, while "no" or "1" gives false. contact_user and username
        // both write username, and auto_accept and accept_time both write accept_time, so
        // whichever line comes last wins. keepalive_time is read as an int and widened to long.
        if (attribute.equals("from_url"))//from_url
            this.from_url = par.getRemainingString().trim();
        else if (attribute.equals("contact_url"))//contact_url
            this.contact_url = par.getRemainingString().trim();
        else if (attribute.equals("username"))//username
            this.username = par.getString();
        else if (attribute.equals("realm"))//realm
            this.realm = par.getRemainingString().trim();
        else if (attribute.equals("passwd"))//passwd
            this.passwd = par.getRemainingString().trim();
        else if (attribute.equals("ua_jar"))//ua_jar
            this.ua_jar = par.getStringUnquoted();
        else if (attribute.equals("contacts_file"))//contacts_file
            this.contacts_file = par.getStringUnquoted();
        else if (attribute.equals("do_register"))//do_register
            this.do_register = (par.getString().toLowerCase().startsWith("y"));
        else if (attribute.equals("do_unregister"))//do_unregister
            this.do_unregister = (par.getString().toLowerCase().startsWith("y"));
        else if (attribute.equals("do_unregister_all"))//do_unregister_all
            this.do_unregister_all = (par.getString().toLowerCase().startsWith("y"));
        else if (attribute.equals("expires"))
            this.expires = par.getInt();
        else if (attribute.equals("keepalive_time"))
            this.keepalive_time = par.getInt();
        else if (attribute.equals("call_to"))//call_to
            this.call_to = par.getRemainingString().trim();
        else if (attribute.equals("accept_time"))
            this.accept_time = par.getInt();
        else if (attribute.equals("hangup_time"))
            this.hangup_time = par.getInt();
        else if (attribute.equals("transfer_time"))
            this.transfer_time = par.getInt();
        else if (attribute.equals("re_invite_time"))
            this.re_invite_time = par.getInt();
        else if (attribute.equals("redirect_to"))//redirect_to
            this.redirect_to = par.getRemainingString().trim();
        else if (attribute.equals("transfer_to"))//transfer_to
            this.transfer_to = par.getRemainingString().trim();
        else if (attribute.equals("no_offer"))//no_offer
            this.no_offer = (par.getString().toLowerCase().startsWith("y"));
        else if (attribute.equals("no_prompt"))//no_prompt
            this.no_prompt = (par.getString().toLowerCase().startsWith("y"));
        else if (attribute.equals("audio"))
            this.audio = (par.getString().toLowerCase().startsWith("y"));
        else if (attribute.equals("video"))
            this.video = (par.getString().toLowerCase().startsWith("y"));
        else if (attribute.equals("recv_only"))
            this.recv_only = (par.getString().toLowerCase().startsWith("y"));
        else if (attribute.equals("send_only"))
            this.send_only = (par.getString().toLowerCase().startsWith("y"));
        else if (attribute.equals("send_tone"))
            this.send_tone = (par.getString().toLowerCase().startsWith("y"));
        else if (attribute.equals("send_file"))
            this.send_file = par.getRemainingString().trim();
        else if (attribute.equals("recv_file"))
            this.recv_file = par.getRemainingString().trim();
        else if (attribute.equals("audio_port"))
            this.audio_port = par.getInt();
        else if (attribute.equals("audio_sample_rate"))
            this.audio_sample_rate = par.getInt();
        else if (attribute.equals("audio_sample_size"))
            this.audio_sample_size = par.getInt();
        else if (attribute.equals("audio_frame_size"))
            this.audio_frame_size = par.getInt();
        else if (attribute.equals("video_port"))
            this.video_port = par.getInt();
        else if (attribute.equals("video_avp"))
            this.video_avp = par.getInt();
        else if (attribute.equals("contact_user"))//contact_user
            this.username = par.getString();
        else if (attribute.equals("auto_accept"))//auto_accept
            this.accept_time = (par.getString().toLowerCase().startsWith("y") ? 0 : -1);
    }
}
