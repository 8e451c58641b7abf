/*
 * Stand-in for the app's backend (JDK only, started by stubs/start): the HTTP service the app calls
 * (service.example:80, /httpservice and /getlogintoken1, see HttpService) and the SIP server
 * (sip.voip-service.example, UDP 6060, see SipServer), both over one user store (UserStore).
 * Everything listens on 127.0.0.1 only. Argument: the project's root (runtime files go to target/stubs,
 * where target/stubs/update.properties, when present, names the update the backend offers).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;

public class Backend {

	public static void main(String[] args) throws Exception {
		File root = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
		UserStore users = new UserStore(root);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		new HttpService(users, new File(root, "target/stubs/update.properties")).bind(http);
		SipServer sip = new SipServer(users);
		sip.bind(http);
		sip.start();
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		log("backend ready");
	}

	public static synchronized void log(String line) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line);
		System.out.flush();
	}
}
