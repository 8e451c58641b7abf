/*
 * The users of the backend replacement (see Backend), shared by the HTTP service and the SIP
 * server. Kept in <projectRoot>/target/stubs/users.properties, written after every change.
 * A user's password is the string the app sends (the upper-case MD5 of what the user typed); it is
 * also the password of the user's XMPP account in prosody (user = the U-number, host
 * im.voip.example), which create() and setPassword() set through prosodyctl.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class UserStore {
	public static final String XMPP_HOST = "im.voip.example";
	private static final long PROSODYCTL_TIMEOUT_S = 20;

	/** A package the user holds. */
	public static class Pack {
		public String ware, name;
		public int minutes;
		/** end of validity, seconds since the epoch */
		public long expire;
	}

	public static class User {
		public String phone, number, uid, pwd;
		public String nickname = "";
		/** balance in fen (1/100 yuan); never credited, as payments are never confirmed */
		public long balance;
		public String fwdNumber = "";
		public boolean fwdEnable;
		public final List<Pack> packs = new ArrayList<>();
		/** the phone numbers of the user's address book, for friend recommendation */
		public final List<String> contacts = new ArrayList<>();
	}

	private final File file;
	private final File prosodyConfig;
	private final List<User> users = new ArrayList<>();

	public UserStore(File projectRoot) {
		file = new File(projectRoot, "target/stubs/users.properties");
		prosodyConfig = new File(projectRoot, "stubs/prosody/prosody.cfg.lua");
		try {
			load();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The user with this U-number ("95013..."), null if unknown. */
	public synchronized User byNumber(String uNumber) {
		for (User u : users)
			if (u.number.equals(uNumber))
				return u;
		return null;
	}

	public synchronized User byPhone(String phone) {
		for (User u : users)
			if (u.phone.equals(phone))
				return u;
		return null;
	}

	/**
	 * A new user with the next uid and the U-number "95013" + uid in six digits; its XMPP account is
	 * made first, and nothing is stored when that fails.
	 */
	public synchronized User create(String phone, String nickname, String pwd) throws IOException {
		int uid = 0;
		for (User u : users)
			uid = Math.max(uid, Integer.parseInt(u.uid));
		User u = new User();
		u.uid = String.valueOf(uid + 1);
		u.number = String.format("95013%06d", uid + 1);
		u.phone = phone;
		u.nickname = nickname;
		u.pwd = pwd;
		setXmppAccount(u.number, pwd);
		users.add(u);
		save();
		return u;
	}

	/** Sets the password here and in prosody; unchanged when prosody refuses. */
	public synchronized void setPassword(User u, String pwd) throws IOException {
		setXmppAccount(u.number, pwd);
		u.pwd = pwd;
		save();
	}

	/** Writes every user; call it (holding the store's lock) after changing a user's fields. */
	public synchronized void save() throws IOException {
		Properties p = new Properties();
		for (User u : users) {
			String k = u.uid + ".";
			p.setProperty(k + "phone", u.phone);
			p.setProperty(k + "number", u.number);
			p.setProperty(k + "pwd", u.pwd);
			p.setProperty(k + "nickname", u.nickname);
			p.setProperty(k + "balance", String.valueOf(u.balance));
			p.setProperty(k + "fwdnumber", u.fwdNumber);
			p.setProperty(k + "fwdenable", String.valueOf(u.fwdEnable));
			p.setProperty(k + "contacts", String.join(",", u.contacts));
			p.setProperty(k + "packs", String.valueOf(u.packs.size()));
			for (int i = 0; i < u.packs.size(); i++) {
				Pack pack = u.packs.get(i);
				p.setProperty(k + "pack." + i + ".ware", pack.ware);
				p.setProperty(k + "pack." + i + ".name", pack.name);
				p.setProperty(k + "pack." + i + ".minutes", String.valueOf(pack.minutes));
				p.setProperty(k + "pack." + i + ".expire", String.valueOf(pack.expire));
			}
		}
		file.getParentFile().mkdirs();
		File tmp = new File(file.getPath() + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp)) {
			p.store(out, "users of the backend replacement");
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
	}

	private void load() throws IOException {
		if (!file.exists())
			return;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		for (String key : p.stringPropertyNames()) {
			if (!key.endsWith(".phone"))
				continue;
			String k = key.substring(0, key.length() - "phone".length());
			User u = new User();
			u.uid = k.substring(0, k.length() - 1);
			u.phone = p.getProperty(k + "phone");
			u.number = p.getProperty(k + "number");
			u.pwd = p.getProperty(k + "pwd");
			u.nickname = p.getProperty(k + "nickname", "");
			u.balance = Long.parseLong(p.getProperty(k + "balance", "0"));
			u.fwdNumber = p.getProperty(k + "fwdnumber", "");
			u.fwdEnable = Boolean.parseBoolean(p.getProperty(k + "fwdenable"));
			String contacts = p.getProperty(k + "contacts", "");
			if (!contacts.isEmpty())
				u.contacts.addAll(Arrays.asList(contacts.split(",")));
			int packs = Integer.parseInt(p.getProperty(k + "packs", "0"));
			for (int i = 0; i < packs; i++) {
				Pack pack = new Pack();
				pack.ware = p.getProperty(k + "pack." + i + ".ware");
				pack.name = p.getProperty(k + "pack." + i + ".name");
				pack.minutes = Integer.parseInt(p.getProperty(k + "pack." + i + ".minutes"));
				pack.expire = Long.parseLong(p.getProperty(k + "pack." + i + ".expire"));
				u.packs.add(pack);
			}
			users.add(u);
		}
		users.sort((a, b) -> Integer.parseInt(a.uid) - Integer.parseInt(b.uid));
		Backend.log("users: " + users.size() + " loaded from " + file);
	}

	/**
	 * Creates the XMPP account or sets its password: prosodyctl's register overwrites an existing
	 * account. Its config lets prosodyctl work as root, as prosody does.
	 */
	private void setXmppAccount(String number, String pwd) throws IOException {
		ProcessBuilder pb = new ProcessBuilder("prosodyctl", "--config", prosodyConfig.getPath(),
				"register", number, XMPP_HOST, pwd);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		p.getOutputStream().close();
		try {
			if (!p.waitFor(PROSODYCTL_TIMEOUT_S, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				throw new IOException("prosodyctl register " + number + ": no answer in "
						+ PROSODYCTL_TIMEOUT_S + " s");
			}
		} catch (InterruptedException e) {
			p.destroyForcibly();
			throw new IOException("interrupted", e);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.getInputStream().transferTo(out);
		if (p.exitValue() != 0)
			throw new IOException("prosodyctl register " + number + " failed (" + p.exitValue()
					+ "): " + out.toString(StandardCharsets.UTF_8).trim());
		Backend.log("xmpp account " + number + "@" + XMPP_HOST + " set");
	}
}
