/*
 * Builds a fresh, isolated copy of the sample installation for each test. A bash script generates
 * the sample once per JVM, and every Harness then copies it into a new temp folder. It points the
 * agent's static home and settings paths at that copy and serves the copy's site folder over HTTP
 * on a free local port. The static lists and flags are shared with the nested Input, Installer,
 * Listener and Validator classes, which the settings name as the agent's input provider,
 * installer, status listener and validator, so everything the agent asks or reports lands in those
 * lists. Each constructor clears that shared state, so a test must create its Harness before its
 * DeltaAgent, and tests in one JVM cannot run in parallel.
 */
package com.zoho.delta.agent;

import com.adventnet.mfw.message.MessageListener;
import com.sun.net.httpserver.HttpServer;
import example.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;

/**
 * Test support: a copy of the home and site that the sample script makes, the site served on
 * 127.0.0.1, and the host's parts that the settings name, recording what the agent asks.
 */
public class Harness
{
	/**
	 * Every PatchStatus the current Listener receives, in arrival order; tests clear it between
	 * passes to look at one pass alone.
	 */
	static final List<PatchStatus> EVENTS = new CopyOnWriteArrayList<>();
	/**
	 * Calls made on Input and Installer, as short strings such as "time", "remind" or "install
	 * [sample-1.1.ppm, sample-1.2.ppm]"; only the constructor clears it, so within a test it spans
	 * every pass.
	 */
	static final List<String> CALLS = new CopyOnWriteArrayList<>();
	/** Prefixes of the input calls answered no; hot-swap is refused unless a test allows it. */
	static final Set<String> REJECT = ConcurrentHashMap.newKeySet();
	/**
	 * Schedule times handed out by getScheduleTime, oldest first; once it is empty, the answer is
	 * two hours from now.
	 */
	static final Deque<LocalDateTime> TIMES = new ConcurrentLinkedDeque<>();
	static volatile boolean halt;
	/**
	 * The last Throwable the agent's logger received, set by the handler below and read by
	 * failureCode.
	 */
	static volatile Throwable failure;
	private static Path sample;
	final Path home;
	final Path site;
	final HttpServer server;
	final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * The Proxy-Authorization header of the latest request, null when that request had none.
	 */
	volatile String proxyAuthorization;

	Harness() throws Exception
	{
		// Only the first Harness in the JVM runs the script and adds the log handler, so handlers
		// are not stacked on the shared logger.
		if(sample == null){
			sample = Files.createTempDirectory("sample");
			// The script must exit with 0; inheritIO sends its output to the test's console.
			assertEquals(0, new ProcessBuilder("bash", "stubs/example/make-sample.sh", sample.toString(), "target/classes").inheritIO().start().waitFor());
			DeltaAgentUtil.getLogger().addHandler(new Handler(){
				@Override
				public void publish(LogRecord record) {
					// Only records that carry an exception are kept, and a later one overwrites an
					// earlier one, so failure holds the last error of a pass.
					if(record.getThrown() != null){
						failure = record.getThrown();
					}
				}

				@Override
				public void flush() {
				}

				@Override
				public void close() {
				}
			});
		}
		// The target folder does not exist yet. Files.walk lists the sample root first, which
		// relativizes to an empty path and so creates dir itself, and it lists each folder before
		// its contents, so every Files.copy finds its parent already made. A folder is copied as
		// an empty folder.
		Path dir = Files.createTempDirectory("agent").resolve("sample");
		try (Stream<Path> files = Files.walk(sample)) {
			for(Path file : files.collect(Collectors.toList())){
				Files.copy(file, dir.resolve(sample.relativize(file).toString()));
			}
		}
		home = dir.resolve("home");
		site = dir.resolve("site");
		// The agent's home and settings file are process-wide statics, so each new Harness takes
		// them over from the previous one.
		System.setProperty("server.home", home.toString());
		DeltaAgentUtil.server_home = home.toString();
		DeltaAgentUtil.propFileLoc = home.resolve("conf/delta_agent.properties").toString();
		EVENTS.clear();
		CALLS.clear();
		REJECT.clear();
		// Prefix matching means this refuses every hot-swap consent until a test clears or changes
		// REJECT.
		REJECT.add("hotswap");
		TIMES.clear();
		halt = false;
		failure = null;
		// Timers left by an earlier agent are stopped before the shared lists are cleared, so
		// their tasks cannot report into this test.
		if(DeltaAgent.timer != null){
			DeltaAgent.timer.cancel();
			DeltaAgent.timer = null;
		}
		if(TaskScheduler.getInstance() != null){
			TaskScheduler.getInstance().shutDownTimer();
		}
		// Port 0 takes any free port; the port actually bound is read back into resource.url
		// below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			proxyAuthorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
			// The request path without its leading slash names a file under site, so
			// /sample/sample-1.1.ppm serves site/sample/sample-1.1.ppm.
			Path file = site.resolve(exchange.getRequestURI().getPath().substring(1));
			if(Files.isRegularFile(file)){
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}else{
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		// The settings below are appended after the sample's own, so they override any value the
		// sample set for the same keys.
		server.start();
		set("resource.url", "http://127.0.0.1:" + server.getAddress().getPort());
		set("input.provider.class", Input.class.getName());
		set("patchinstaller.class", Installer.class.getName());
		set("patchstatus.listener.class", Listener.class.getName());
		set("init.delay", "5");
	}

	/**
	 * Appends a setting; the last value of a key wins.
	 */
	void set(String key, String value) throws Exception {
		// The leading newline keeps the new entry off the file's last line when the file does not
		// end with a newline.
		Files.writeString(home.resolve("conf/delta_agent.properties"), "\n" + key + "=" + value + "\n", StandardOpenOption.APPEND);
	}

	void pass(DeltaAgent agent){
		// Runs one timer pass on the calling thread, so a test sees all its events as soon as this
		// returns; DeltaAgentTimer is an inner class and needs the agent instance.
		agent.new DeltaAgentTimer().run();
	}

	static List<DeltaAgentStatusCode> codes(){
		return EVENTS.stream().map(PatchStatus::getStatusCode).collect(Collectors.toList());
	}

	static DeltaAgentStatusCode lastCode(){
		return EVENTS.get(EVENTS.size() - 1).getStatusCode();
	}

	static PatchStatus last(DeltaAgentStatusCode code){
		// The latest event with that code; with none, this throws IndexOutOfBoundsException and
		// fails the test.
		List<PatchStatus> found = EVENTS.stream().filter(ps -> ps.getStatusCode() == code).collect(Collectors.toList());
		return found.get(found.size() - 1);
	}

	static int failureCode(){
		// Fails with ClassCastException if the logged error is not a DeltaAgentException, and with
		// NullPointerException if none was logged.
		return ((DeltaAgentException) failure).getErrorCode();
	}

	static Properties message(String text){
		// Wraps the text under the key "message", the Properties form that StartTest passes to the
		// agent's onMessage.
		Properties message = new Properties();
		message.setProperty("message", text);
		return message;
	}

	String read(Path file) throws Exception {
		// A missing file reads as an empty string, so callers can test contains without checking
		// that the file exists.
		return Files.exists(file) ? Files.readString(file) : "";
	}

	X509Certificate certificate(String name) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(Files.newInputStream(site.resolve("certs/" + name)));
	}

	/**
	 * Replaces text in the sample's patch manifest.
	 */
	void editManifest(String text, String replacement) throws Exception {
		Path manifest = site.resolve("sample/sample.manifest");
		// String.replace changes every occurrence; text that does not occur leaves the manifest as
		// it was, with no error.
		Files.writeString(manifest, read(manifest).replace(text, replacement));
	}

	/**
	 * Lists the sample's 1.0 to 1.2 ppm once more as a Security patch from 1.2 to 1.3.
	 */
	void listNewerPatch() throws Exception {
		// Inserts a new entry before the manifest's closing "]}}}}", which this method takes to
		// end the patch list. The entry reuses the 1.0-to-1.2 file with its real checksum and a
		// far validity, so the agent finds a version above 1.2.
		editManifest("]}}}}", ", {\"file\": \"sample-1.0-1.2.ppm\", \"from\": \"1.2\", \"version\": \"1.3\", \"type\": \"Security\", \"checksum\": \""
				+ DeltaAgentUtil.getSHA512Checksum(site.resolve("sample/sample-1.0-1.2.ppm").toFile()) + "\", \"validity\": \"2099-12-31 23:59\"}]}}}}");
	}

	/**
	 * Puts another file in place of a ppm of the site, and its checksum in the manifest.
	 */
	void replacePpm(String name, Path replacement) throws Exception {
		Path ppm = site.resolve("sample/" + name);
		// The old checksum must be taken before the copy overwrites the file, because the manifest
		// entry is found by that old value.
		String checksum = DeltaAgentUtil.getSHA512Checksum(ppm.toFile());
		Files.copy(replacement, ppm, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		editManifest(checksum, DeltaAgentUtil.getSHA512Checksum(ppm.toFile()));
	}

	List<PatchInfo> patchesProps() throws Exception {
		return DeltaAgentUtil.readPatchMetaInfo(home.resolve("patches/patches.props").toFile());
	}

	/**
	 * What the example host's status printer prints now.
	 */
	static String printed(){
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// System.out is swapped for the call and restored in finally even if printing fails;
		// anything other threads print in the meantime is captured too.
		System.setOut(new PrintStream(buffer));
		try {
			// A new instance runs whichever StatusPrinter class the JVM holds now, so after a hot
			// swap the patched code prints.
			new ExampleHost.StatusPrinter().onMessage(new PatchStatus(DeltaAgentStatusCode.UP_TO_DATE));
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	static void await(java.util.function.BooleanSupplier condition, long seconds) throws InterruptedException {
		// Polls every 100 ms until the condition holds or the time is up, and never fails by
		// itself, so callers assert afterwards; with 10 seconds it checks about a hundred times.
		for(long end = System.currentTimeMillis() + seconds * 1000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ){
			Thread.sleep(100);
		}
	}

	public static class Listener implements MessageListener
	{
		/**
		 * The most recently constructed Listener; only it records, so when several Listener
		 * objects receive the same event, EVENTS gets it once.
		 */
		private static Listener current;

		public Listener()
		{
			current = this;
		}

		@Override
		public void onMessage(Object msg) {
			if(this == current){
				EVENTS.add((PatchStatus) msg);
			}
		}
	}

	public static class Input implements AgentInputProvider
	{
		@Override
		public boolean haltAgent() {
			return halt;
		}

		@Override
		public boolean getConsentForImportCertificate(X509Certificate certificate) {
			return answer("certificate " + certificate.getSubjectX500Principal().getName());
		}

		@Override
		public boolean getSelfSignedPatchConsent(PatchInfo patchInfo) {
			return answer("patch " + patchInfo);
		}

		@Override
		public boolean getEULAConsentForPatch(PatchInfo patchInfo) {
			return answer("eula " + patchInfo + " " + patchInfo.getEulaFilePath());
		}

		@Override
		public boolean getHotswapConsent(List<PatchInfo> patchInfoList) {
			return answer("hotswap " + patchInfoList);
		}

		@Override
		public LocalDateTime getScheduleTime(LocalDateTime minPatchValidity, String dateFormat) {
			CALLS.add("time");
			// Ignores both arguments; queued times are used in order, then two hours from now.
			return TIMES.isEmpty() ? LocalDateTime.now().plusHours(2) : TIMES.poll();
		}

		private static boolean answer(String call){
			CALLS.add(call);
			// A call is refused when it starts with any REJECT prefix: with REJECT holding
			// "hotswap", "hotswap [sample-1.2.ppm]" gives false while "patch sample-1.2.ppm" gives
			// true.
			return REJECT.stream().noneMatch(call::startsWith);
		}
	}

	public static class Installer implements PatchInstallerTask
	{
		@Override
		public void remind(LocalDateTime installTime) {
			CALLS.add("remind");
		}

		@Override
		public void install(List<PatchInfo> patchInfoList) {
			CALLS.add("install " + patchInfoList);
		}
	}

	public static class Validator implements PatchInfoValidator
	{
		@Override
		public List<PatchInfo> getValidPatches(List<PatchInfo> patchInfoList) {
			// Keeps only the first patch, in a copy the caller may change; an empty list throws
			// IndexOutOfBoundsException.
			return new ArrayList<>(patchInfoList.subList(0, 1));
		}
	}
}
