/*
 * Runs an unattended patch agent inside the server. Once a "Server Started" message arrives, it
 * loads and normalizes delta_agent.properties, creates pluggable providers by class name and
 * starts a repeating Timer. Each DeltaAgentTimer run syncs certificates into the keystore, fetches
 * and filters patch metadata, and picks a shortest version path. It then downloads and verifies
 * each patch, collects end-user consents, tries hot swapping and hands the result to a
 * TaskScheduler for installation. A daemon AgentConfWatcher reloads schedule and sync settings
 * when the properties file changes and restarts the timer. The static properties, timer and
 * single-permit semaphore are shared between the timer thread and the watcher, and progress is
 * reported by publishing PatchStatus objects.
 */
package com.zoho.delta.agent;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.EULA;
import com.adventnet.tools.update.installer.EULAUtils;
import com.adventnet.tools.update.installer.HotSwapHandler;
import com.adventnet.tools.update.installer.InstanceConfig;
import com.adventnet.tools.update.installer.JarSignerUtils;
import com.adventnet.tools.update.installer.PatchIntegrityState;
import com.adventnet.tools.update.installer.PatchIntegrityVerifier;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.tools.CertificateUtil;
import com.zoho.tools.util.ProxyProperties;
import com.zoho.versioning.Component;
import com.zoho.versioning.VersioningService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Bootstraps the agent as a MessageListener; the heavy work runs later on the timer thread, not on
 * the thread that delivers the message.
 */
public class DeltaAgent implements MessageListener
{
	/**
	 * Static so that updateTimer can cancel the running Timer and replace it; each startTimer call
	 * overwrites it with a fresh Timer named DeltaAgent.
	 */
	protected static Timer timer;
	/**
	 * Shared by the constructor, the timer task and the watcher. After validate() has run,
	 * init.delay and schedule.periodicity hold milliseconds, while reminder.periodicity still
	 * holds minutes.
	 */
	private static OrderedProperties properties;
	private static final Logger LOGGER = DeltaAgentUtil.getLogger();
	private PatchInfoValidator patchInfoValidator;
	private AgentInputProvider agentInputProvider;
	/**
	 * Set in init() from the versioning service for the product. Its version() is the base version
	 * of every run, and it also serves as the comparator for patch versions.
	 */
	public static Component component;
	private PatchInstallerTask patchInstallerTask;
	/**
	 * Built in init() from proxyprovider.class and passed to proxy lookup and patch downloads; it
	 * stays null when that property is present but blank.
	 */
	protected static ProxyProvider proxyProvider;

	protected static ProxyProvider getProxyProvider(){
		return proxyProvider;
	}

	/**
	 * Has a single permit. A timer run holds it for its whole duration, and the watcher applies a
	 * reload only while the permit is free, so settings never change in the middle of a run.
	 */
	static final Semaphore SEMAPHORE = new Semaphore(1);
	/**
	 * Holds the status most recently built; each step replaces it with a new PatchStatus before
	 * publishing.
	 */
	private PatchStatus patchStatus;
	/**
	 * Absolute path of server_home/conf, the directory that holds the keystore file; set in
	 * init().
	 */
	private String keyStoreDir;
	/**
	 * When true, hot-swapped patches still waiting on disk do not block a new run from looking for
	 * upgrades.
	 */
	private boolean skipPendingHotswapCheck;
	/**
	 * Collects certificate lists from each syncCertificates call by key ("active", "blacklisted",
	 * "expired"); removeCertificates keeps only keystore entries that appear in one of them.
	 * putAll replaces a key's list rather than merging it, and nothing here clears the map between
	 * runs.
	 */
	private Map<String,List<X509Certificate>> aggregatorCertInfoMap = new HashMap<>();

	/**
	 * Starts the agent only for a Properties message whose "message" value equals "Server
	 * Started", ignoring case. The new instance does all its setup in its constructor and is not
	 * kept.
	 */
	public void onMessage(Object msg)
	{
		if (msg instanceof Properties)
		{
			if(((Properties) msg).getProperty("message").equalsIgnoreCase("Server Started") )
			{
				LOGGER.info("Server startup notification received in Delta Agent.");
				new DeltaAgent();
			}
		}
	}

	/**
	 * Watches server_home/conf for changes to delta_agent.properties and copies changed schedule
	 * and sync settings into the shared properties. It restarts the timer only when a schedule
	 * value changed.
	 */
	final class AgentConfWatcher implements Runnable{
		@Override
		public void run() {
			Path confDirPath = Paths.get(DeltaAgentUtil.server_home +File.separator +"conf");
			try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
				WatchKey watchKey;
				confDirPath.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
				// take() blocks until the conf directory reports an event; the loop runs for the
				// life of the daemon thread.
				while (true) {
					watchKey = watchService.take();
					// Waiting two seconds lets the several events from one save pile up on the
					// key, so they are handled in a single pass over pollEvents.
					Thread.sleep(2000);
					for (WatchEvent<?> event : watchKey.pollEvents()) {
						// A change seen while a timer run holds the semaphore is dropped, not
						// queued; it takes effect only if the file is modified again later.
						if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY && event.context().toString()
								.endsWith("delta_agent.properties") && SEMAPHORE.availablePermits() == 1) {
							OrderedProperties reloadedProps = DeltaAgentUtil.getProps(Paths.get(DeltaAgentUtil.propFileLoc));
							if (reloadedProps != null) {
								// Normalizes the reloaded values the same way as at startup
								// (periodicity in milliseconds, reminder in minutes), so they
								// compare directly with the stored ones. A rejected value throws,
								// and because the catch sits outside the loop, the exception ends
								// the watcher thread.
								validateScheduleInputs(reloadedProps);
								boolean updateTimer = false;
								// Only the three schedule keys set updateTimer. The two sync keys
								// are read afresh at each timer run, so copying them into
								// properties is enough.
								if (!properties.getProperty("schedule.timeunit").equals(reloadedProps.getProperty("schedule.timeunit"))) {
									updateTimer = true;
									properties.setProperty("schedule.timeunit", reloadedProps.getProperty("schedule.timeunit"));
								}
								if (!properties.getProperty("schedule.periodicity").equals(reloadedProps.getProperty("schedule.periodicity"))) {
									updateTimer = true;
									properties.setProperty("schedule.periodicity", reloadedProps.getProperty("schedule.periodicity"));
								}
								if (!properties.getProperty("reminder.periodicity").equals(reloadedProps.getProperty("reminder.periodicity"))) {
									updateTimer = true;
									properties.setProperty("reminder.periodicity", reloadedProps.getProperty("reminder.periodicity"));
								}
								// Both sides default to "true", so a key missing on either side
								// counts as the default and does not trigger a reset.
								if (!properties.getProperty("sync.certificates", "true").equals(reloadedProps.getProperty("sync.certificates", "true"))) {
									LOGGER.info("Resetting sync certificates property.");
									properties.setProperty("sync.certificates", reloadedProps.getProperty("sync.certificates", "true"));
								}
								if (!properties.getProperty("sync.patches", "emergency").equals(reloadedProps.getProperty("sync.patches", "emergency"))) {
									LOGGER.info("Resetting sync patches property.");
									properties.setProperty("sync.patches", reloadedProps.getProperty("sync.patches", "emergency"));
								}
								// Example: schedule.periodicity changed from 12 to 6 hours is
								// normalized to 21600000, differs from the stored 43200000, and
								// the timer is restarted with the new period.
								if (updateTimer) {
									updateTimer();
								} else {
									LOGGER.log(Level.INFO, "Skipping Delta Agent TimerTask re-schedule as schedule inputs remain unchanged.");
								}
							} else {
								LOGGER.log(Level.SEVERE, "Error occurred while reloading properties from : {0}", DeltaAgentUtil.propFileLoc);
							}
						}
					}
					// reset() must be called for the key to queue further events; without it,
					// later changes in this directory would no longer be delivered.
					LOGGER.log(Level.INFO, "FileWatchService WatchKey reset status : {0}.", watchKey.reset());
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
	}

	/**
	 * Startup runs in two passes. A first load publishes a pre-start event to an optional
	 * listener, and a second load feeds validation, provider setup and the timer. Any exception in
	 * the first pass is wrapped as DeltaAgentException 10008 and leaves the constructor.
	 */
	public DeltaAgent()
	{
		LOGGER.info("Server startup notification received in Delta Agent.");
		try{
			properties = DeltaAgentUtil.loadProperties(false);
			if(properties == null){
				LOGGER.log(Level.SEVERE,"Error occurred while reading properties from : {0}", DeltaAgentUtil.propFileLoc);
				return;
			}
			// The optional listener class is created through its no-argument constructor and
			// subscribed to DeltaAgentTopic before the first publish, so it receives every status
			// the agent sends.
			String listenerClass = properties.getProperty("patchstatus.listener.class");
			if(!isNullOrEmpty(listenerClass)){
				MessageListener listener = (MessageListener)Thread.currentThread().getContextClassLoader().loadClass(listenerClass).getDeclaredConstructor().newInstance();
				Messenger.subscribe("DeltaAgentTopic",listener,true,null);
			}
			PatchStatus ps = new PatchStatus(DeltaAgentStatusCode.DELTA_AGENT_PRE_START_EVENT);
			ps.setMessage("Delta-Agent pre initialization event.");
			DeltaAgentUtil.publish(ps);
		}catch (Exception e){
			throw new DeltaAgentException(10008,"Error occurred during Delta Agent pre initialization event.",e);
		}
		// The reload replaces the first copy; if it fails, the agent stays off with no timer and
		// no watcher.
		properties = DeltaAgentUtil.loadProperties(true);
		if(properties == null){
			LOGGER.log(Level.SEVERE,"Error occurred while reading properties from : {0}", DeltaAgentUtil.propFileLoc);
			return;
		}
		// validate() returns false only for a too-old Update Manager. Missing or invalid required
		// keys throw instead, and that exception leaves the constructor.
		if(validate()){
			init();
			// The input provider can switch the agent off after setup but before any timer starts.
			if(agentInputProvider.haltAgent()){
				LOGGER.log(Level.INFO, "Disabling Delta Agent service as agent input for halt returned true.");
				return;
			}
			try{
				PatchStatus ps = new PatchStatus(DeltaAgentStatusCode.TIMERTASK_PRE_INIT_EVENT);
				ps.setMessage("Going to initiate DeltaAgent timer task.");
				// Listeners get a copy of the settings, so changes they make to it do not reach
				// the shared properties.
				Properties clonedProperties = new Properties();
				clonedProperties.putAll(properties.getProperties());
				ps.setProperties(clonedProperties);
				DeltaAgentUtil.publish(ps);
			} catch (Exception e) {
				throw new DeltaAgentException(10008,"Error occurred during Delta Agent timer task pre initialization event.",e);
			}
			// The watcher starts only after the timer exists, because a reload calls updateTimer,
			// which cancels the current timer.
			startTimer();
			Thread t = new Thread(new AgentConfWatcher(), "AgentConfWatcher");
			// A daemon thread, so the watcher never keeps the JVM alive on its own.
			t.setDaemon(true);
			t.start();
		} else LOGGER.log(Level.INFO, "Disabling Delta Agent service.");
	}

	/**
	 * Cancelling stops further runs of the old timer, but a run already in progress continues. The
	 * new timer waits init.delay again before its first run.
	 */
	protected void updateTimer(){
		LOGGER.log(Level.INFO,"Going to restart the Delta Agent TimerTask with new schedule.");
		timer.cancel();
		startTimer();
	}

	/**
	 * Both values are already in milliseconds: validate() stores init.delay that way and
	 * validateScheduleInputs does the same for schedule.periodicity. Example: init.delay 3 and a
	 * periodicity of 24 hours give a first run after 180000 ms and then one every 86400000 ms.
	 */
	private void startTimer(){
		timer = new Timer("DeltaAgent");
		timer.schedule(new DeltaAgentTimer(),Long.parseLong(properties.getProperty("init.delay")),Long.parseLong(properties.getProperty("schedule.periodicity")));
	}

	/**
	 *
	 * @param password - The password which decrypts the keystore(manageengine.keystore).
	 * @param location - The file which contains list of certificate nodes related to a product.
	 * @param agentManifestProps - This contains the properties related to the top level certificate node related to a product.
	 * @param resourceDomain - The domain from where certificates are getting fetched.
	 * @param proxyProperties - The proxy related properties.
	 * @throws Exception - Thrown exception.
	 */
	private void syncCertificates(String password, String location, Map<String, String> agentManifestProps, String resourceDomain, ProxyProperties proxyProperties) throws Exception {
		// The provider returns lists keyed "active", "blacklisted" and possibly "expired". The
		// manifest properties are passed as a copy, so the provider cannot change the caller's
		// map.
		Map<String, List<X509Certificate>> certInfoMap = DefaultCertificateProvider.getCertificates(resourceDomain,agentManifestProps!=null?new LinkedHashMap<>(agentManifestProps):null,location,proxyProperties);
		List<X509Certificate> certificates = certInfoMap.getOrDefault("active", Collections.EMPTY_LIST);
		if(!certificates.isEmpty()){
			//To exclude the certificates which already exists in the keystore
			List<X509Certificate> newCertificates = certificates.stream().filter(candidate->{
				try {
					return !CertificateUtil.isCertificateExists(candidate,keyStoreDir,password);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,e.getMessage(),e);
				}
				// Reached only when the existence check threw. Such a certificate is treated as
				// new and offered for import instead of being skipped.
				return true;})
					.collect(Collectors.toList());
			if(newCertificates.isEmpty()){
				LOGGER.info("Skipping certificate import as there is no new certificate(s) provided");
			}else{
				LOGGER.log(Level.INFO,"Incoming active certificates from certificate store : {0} ",newCertificates.size());
				for(X509Certificate certificate : newCertificates){
					boolean consent = true;
					// Only self-signed certificates need consent; all others are imported straight
					// away. The warning status goes out before the question, and the answer is
					// audited whether it is yes or no.
					if(CertificateUtil.isSelfSigned(certificate)){
						PatchStatus ps = new PatchStatus(DeltaAgentStatusCode.SELFSIGNED_CERTIFICATE_IMPORT_CONSENT);
						ps.setMessage("Warning : The given certificate is self-signed. Kindly acknowledge your consent before proceeding to import");
						DeltaAgentUtil.publish(ps);
						consent = agentInputProvider.getConsentForImportCertificate(certificate);
						String commonName = getCommonName(certificate);
						// Example: a certificate with subject "CN=ca, O=org" and serial 7 gives
						// the audit text "... identified by commonName CN=ca and Serial Number ::
						// 7 into keystore is Accepted".
						commonName = !commonName.trim().isEmpty()?" identified by commonName ".concat(commonName):"";
						DeltaAgentUtil.audit("End-user consent for importing self-signed certificate ".concat(commonName).concat(" into keystore is ")
								.concat(consent ? "Accepted" : "Rejected"));
					}
					if(consent){
						importCertificateToKeystore(certificate, keyStoreDir,password);
					}
				}
			}
		}else{
			LOGGER.info("Skipping certificate import as there is no certificate(s) provided");
		}
		// Checked after the import step, so a keystore that is still missing at this point aborts
		// the run before blacklisting.
		if(!CertificateUtil.isKeyStoreExists(keyStoreDir)){
			throw new IllegalStateException("KeyStore not Found in the KeyStore directory.");
		}
		certificates = certInfoMap.getOrDefault("blacklisted",Collections.EMPTY_LIST);
		if(!certificates.isEmpty()){
			LOGGER.log(Level.INFO,"Incoming blacklisted certificates from certificate store : {0} ",certificates.size());
			for(X509Certificate cert : certificates){
				// Certificates that are already blacklisted are only logged: by alias when the
				// keystore holds them, otherwise as not found.
				if(!CertificateUtil.isBlackListed(cert,keyStoreDir,password)){
					CertificateUtil.blackListCertificate(cert,keyStoreDir,password);
					String commonName = getCommonName(cert);
					commonName = !commonName.trim().isEmpty()?"and commonName ".concat(commonName):"";
					DeltaAgentUtil.audit("Certificate identified by ".concat(commonName).concat(" is blacklisted in the keystore"));
				}else {
					String certificateAlias = CertificateUtil.getAlias(cert,keyStoreDir, password);
					if(certificateAlias != null){
						LOGGER.log(Level.INFO,"Certificate identified by alias {0} is already marked as blacklisted in the KeyStore.",certificateAlias);
					}else{
						LOGGER.log(Level.INFO,"Certificate provided is not found in the KeyStore.");
					}
				}
			}
		}else{
			LOGGER.info("Skipping certificate blacklisting as there is no certificate provided.");
		}
		// The run stops with error 10001 if the keystore holds no certificates at all, since the
		// later patch integrity checks read this keystore.
		if(CertificateUtil.getCertificates(keyStoreDir, password).isEmpty()){
			throw new DeltaAgentException(10001,"Valid certificate is not available in KeyStore for applying ppm.");
		}
		// Only a sync that gets this far adds to the aggregated map; a thrown exception leaves it
		// unchanged for this call.
		aggregatorCertInfoMap.putAll(certInfoMap);
	}

	/**
	 * Prunes the keystore: each alias whose certificate is absent from the active, blacklisted and
	 * expired lists is removed, one removal at a time. Errors are logged and swallowed, so a
	 * failed cleanup never aborts the timer run.
	 */
	private void removeCertificates(String keyStoreDir,String keyStorePass,Map<String, List<X509Certificate>> certInfoMap) {
		try{
			Path keystore = Paths.get(keyStoreDir, "manageengine.keystore");
			if(Files.exists(keystore)){
				List<X509Certificate> activeCertificates = certInfoMap.getOrDefault("active",Collections.EMPTY_LIST);
				List<X509Certificate> blackListedCertificates = certInfoMap.getOrDefault("blacklisted",Collections.EMPTY_LIST);
				List<X509Certificate> expiredCertificates = certInfoMap.getOrDefault("expired",Collections.EMPTY_LIST);
				// This loaded copy is only read to walk the aliases; each removal reloads and
				// rewrites the file through removeCertificate.
				KeyStore keystoreInstance = KeyStore.getInstance(KeyStore.getDefaultType());
				File keystoreFile = keystore.toFile();
				try (FileInputStream kis = new FileInputStream(keystoreFile)) {
					keystoreInstance.load(kis, keyStorePass.toCharArray());
				}
				Enumeration<String> aliases = keystoreInstance.aliases();
				while(aliases.hasMoreElements()){
					String alias = aliases.nextElement();
					X509Certificate keyStoreCertificate = (X509Certificate) keystoreInstance.getCertificate(alias);
					// Matching uses X509Certificate.equals, which compares the encoded
					// certificate, so the same certificate stored under another alias still counts
					// as known.
					if(keyStoreCertificate != null && activeCertificates.stream().noneMatch(keyStoreCertificate::equals) // Not in the active list
							&& blackListedCertificates.stream().noneMatch(keyStoreCertificate::equals) // Not in the blacklisted list
							&& expiredCertificates.stream().noneMatch(keyStoreCertificate::equals) // Not in the expired list
					){
						String commonName = getCommonName(keyStoreCertificate);
						commonName = !commonName.trim().isEmpty()?"and commonName ".concat(commonName):"";
						if(removeCertificate(keyStoreCertificate, keyStoreDir, keyStorePass)){
							LOGGER.log(Level.INFO,"Certificate which is identified by alias {0} and {1} is removed from keystore as it doesn't exists in server.",new Object[]{alias, commonName});
							UpdateManagerUtil.audit("Certificate which is identified by alias ".concat(alias).concat("and ").concat(commonName).concat(" is removed from keystore as it doesn't exists in server."));
						}else{
							LOGGER.log(Level.INFO,"Certificate which is identified by alias {0} and {1} is not successfully removed from keystore as it doesn't exists in server.",new Object[]{alias, commonName});
						}
					}
				}
			}
		}catch (Exception e){
			LOGGER.log(Level.SEVERE,e.getMessage(),e);
		}
	}

	/**
	 * Reloads the keystore, deletes the first certificate entry equal to the given certificate and
	 * writes the file back at once; key entries are never removed. Returns false when no entry
	 * matches; a load or store failure is logged and rethrown.
	 */
	private boolean removeCertificate(X509Certificate certificate, String keyStoreDir, String keyStorePass) throws Exception {
		String KEYSTORE = "manageengine.keystore";
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		File keystoreFile = new File(keyStoreDir + File.separator + KEYSTORE);
		try (FileInputStream fis = new FileInputStream(keystoreFile)) {
			keystore.load(fis, keyStorePass.toCharArray());
			Enumeration<String> aliases = keystore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (keystore.isCertificateEntry(alias)) {
					if (keystore.getCertificate(alias).equals(certificate)) {
						keystore.deleteEntry(alias);
						LOGGER.log(Level.INFO, "removed a certificate {0} from the keystore", alias);
						// The store call rewrites the whole file with the same password. The
						// method returns right after it, so at most one alias is removed per call.
						try (OutputStream os = Files.newOutputStream(keystoreFile.toPath())) {
							keystore.store(os, keyStorePass.toCharArray());
						}
						return true;
					}
				}
			}
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Could not remove a certificate from the keystore : {0}", KEYSTORE);
			throw exception;
		}
		return false;
	}

	/**
	 * Extracts the CN part of the subject name for audit and log text. Example: "CN=host, OU=x"
	 * gives "CN=host and Serial Number :: 42". "O=x, CN=host" gives just "CN=host", with no
	 * serial, because no comma follows. A subject with no "CN=" gives "".
	 */
	private String getCommonName(X509Certificate cert) {
		String principal = cert.getSubjectDN().getName();
		int startIndex = principal.indexOf("CN=");
		if (startIndex == -1)
			return "";
		String principalString = principal.substring(startIndex);
		int endIndex = principalString.indexOf(",");
		if (endIndex == -1)
			return principalString;
		return principalString.substring(0, endIndex).concat(" and Serial Number :: ").concat(String.valueOf(cert.getSerialNumber()));
	}

	/**
	 * Imports the certificate first, then looks up its alias, so the audit line can name the alias
	 * it was stored under.
	 */
	private void importCertificateToKeystore(X509Certificate cert,String certDir,String password) throws Exception {
		CertificateUtil.importCertificate(cert,certDir,password);
		String alias = CertificateUtil.getAlias(cert,certDir,password);
		String commonName = getCommonName(cert);
		commonName = !commonName.trim().isEmpty()?"and commonName ".concat(commonName):"";
		DeltaAgentUtil.audit("Certificate identified by alias : " + alias + " " + commonName + " is imported to KeyStore");
	}

	/**
	 * A string of only whitespace counts as empty.
	 */
	private static boolean isNullOrEmpty(String s){
		return s == null || s.trim().isEmpty();
	}

	/**
	 * Checks the required keys and rewrites the numeric settings in place with clamped,
	 * unit-converted values. Out-of-range numbers fall back to defaults, missing required keys
	 * throw IllegalArgumentException, and non-numeric values throw NumberFormatException from the
	 * parse calls.
	 */
	private boolean validate(){
		// Any version below 2046, including the -1 returned when the jar or its attribute cannot
		// be read, disables the agent without throwing.
		int version = getUpdateManagerVersion();
		if(version < 2046){
			LOGGER.log(Level.WARNING,"Delta Agent work only with Update Manager version 2046 and above. ");
			return false;
		}
		if(isNullOrEmpty(properties.getProperty("input.provider.class"))){
			throw new IllegalArgumentException("input.provider.class property must be specified in delta_agent.properties");
		}
		if(isNullOrEmpty(properties.getProperty("patchinstaller.class"))){
			throw new IllegalArgumentException("patchinstaller.class property must be specified in delta_agent.properties");
		}
		String hotswapProperty = properties.getProperty("skip.pending.hotswap");
		if(isNullOrEmpty(hotswapProperty)){
			throw new IllegalArgumentException("skip.pending.hotswap property must be specified in delta_agent.properties");
		}
		// Only true or false in any letter case is accepted, because init() turns this value into
		// skipPendingHotswapCheck with equalsIgnoreCase.
		if(!hotswapProperty.equalsIgnoreCase("true") && !hotswapProperty.equalsIgnoreCase("false")){
			throw new IllegalArgumentException("The value for skip.pending.hotswap property should be either true or false");
		}
		validateScheduleInputs(properties);
		// The variables delay and delayLimit are reused below for the two retry counts.
		String delay = properties.getProperty("init.delay");
		int delayLimit;
		if(isNullOrEmpty(delay)){
			LOGGER.log(Level.INFO,"Delta Agent Timer task initial execution delay value not defined, taking 2 minutes as default value.");
			delayLimit = 2;
		}else{
			delayLimit = Integer.parseInt(delay);
			// Example: init.delay 7 lies outside 0 to 5, falls back to 2 and is stored as 120000
			// milliseconds; 0 is allowed and makes the first run start at once.
			if(delayLimit < 0 || delayLimit > 5){
				delayLimit = 2;
				LOGGER.log(Level.INFO,"Delta Agent Timer task initial schedule execution delay should be specified between 0 and 5 minutes inclusively, taking 2 minutes as default value");
			}
		}
		properties.setProperty("init.delay",String.valueOf(TimeUnit.MINUTES.toMillis(delayLimit)));
		//Retry count for patch download.
		delay = properties.getProperty("patch.retry.download.count");
		// The retry counts stay plain numbers: 0, negative values and values over 5 become 2.
		// Example: 9 is stored as "2", and 3 stays "3".
		if(isNullOrEmpty(delay)){
			LOGGER.log(Level.INFO,"Patch retry download count value not defined, taking 2 as default value");
			delayLimit = 2;
		}else{
			delayLimit = Integer.parseInt(delay);
			if(delayLimit <= 0 || delayLimit > 5){
				delayLimit = 2;
				LOGGER.log(Level.INFO,"Patch retry download count should be specified between 1 and 5 inclusively, taking 2 as default value");
			}
		}
		properties.setProperty("patch.retry.download.count",String.valueOf(delayLimit));
		//Retry count for patch validation.
		delay = properties.getProperty("patch.retry.validate.count");
		if(isNullOrEmpty(delay)){
			LOGGER.log(Level.INFO,"Patch retry validate count value not defined, taking 2 as default value");
			delayLimit = 2;
		}else{
			delayLimit = Integer.parseInt(delay);
			if(delayLimit <= 0 || delayLimit > 5){
				delayLimit = 2;
				LOGGER.log(Level.INFO,"Patch retry validate count should be specified between 1 and 5 inclusively, taking 2 as default value");
			}
		}
		properties.setProperty("patch.retry.validate.count",String.valueOf(delayLimit));
		return true;
	}
	/**
	 * Normalizes the schedule settings at startup and on reload. schedule.periodicity becomes
	 * milliseconds in the chosen unit, and reminder.periodicity stays in minutes, clamped to
	 * 1..60. An empty time unit, or one other than minutes or hours, throws
	 * IllegalArgumentException.
	 */
	private void validateScheduleInputs(OrderedProperties properties){
		String scheduleTimeUnit = properties.getProperty("schedule.timeunit");
		if(isNullOrEmpty(scheduleTimeUnit)){
			throw new IllegalArgumentException("schedule.timeunit property must be specified in delta_agent.properties");
		}
		if(!scheduleTimeUnit.trim().equals("minutes") && !scheduleTimeUnit.trim().equals("hours")){
			throw new IllegalArgumentException("The value for property schedule.timeunit should be either minutes/hours");
		}
		String schedulePeriod = properties.getProperty("schedule.periodicity");
		long successiveTaskExecutionTime = 0L,schedulePeriodicity;
		// A missing period defaults to 24 hours, whichever unit is chosen.
		if(isNullOrEmpty(schedulePeriod)){
			LOGGER.log(Level.INFO,"Schedule periodicity value not defined, taking 24 hours as default value");
			successiveTaskExecutionTime = TimeUnit.HOURS.toMillis(24);
		}else{
			schedulePeriodicity = Long.parseLong(schedulePeriod);
			if(scheduleTimeUnit.equals("minutes")){
				// Example: minutes with 90 gives 5400000 ms; minutes with 0 or 2000 falls back to
				// 1440, which is 86400000 ms.
				if(schedulePeriodicity <= 0 || schedulePeriodicity > 1440){
					schedulePeriodicity = 1440;
					LOGGER.log(Level.INFO,"Schedule periodicity should be defined between 1 and 1440 minutes inclusively, taking 1440 minutes as default value");
				}
				successiveTaskExecutionTime = TimeUnit.MINUTES.toMillis(schedulePeriodicity);
			}
			if(scheduleTimeUnit.equals("hours")){
				// Example: hours with 6 gives 21600000 ms; hours with 30 falls back to 24, which
				// is 86400000 ms.
				if(schedulePeriodicity <= 0 || schedulePeriodicity > 24){
					schedulePeriodicity = 24;
					LOGGER.log(Level.INFO,"Schedule periodicity should be defined between 1 and 24 hour inclusively, taking 24 hour as default value");
				}
				successiveTaskExecutionTime = TimeUnit.HOURS.toMillis(schedulePeriodicity);
			}
		}
		// Writes into the map passed in, which on a reload is the freshly read copy, not the
		// shared properties.
		properties.setProperty("schedule.periodicity",String.valueOf(successiveTaskExecutionTime));
		String reminderTask = properties.getProperty("reminder.periodicity");
		long reminderTaskPeriodicity;
		if(isNullOrEmpty(reminderTask)){
			LOGGER.log(Level.INFO,"Reminder periodicity value is not specified, taking 60 minutes as default value.");
			reminderTaskPeriodicity = 60;
		}else{
			// Example: 90 exceeds 60 and becomes 60, while 15 stays 15; the timer run later
			// converts it to 900000 ms.
			reminderTaskPeriodicity = Long.parseLong(reminderTask);
			if(reminderTaskPeriodicity <= 0 || reminderTaskPeriodicity > 60){
				LOGGER.log(Level.INFO,"Reminder periodicity value should be specified between 1 and 60 inclusively, taking 60 minutes as default value.");
				reminderTaskPeriodicity = 60;
			}
		}
		properties.setProperty("reminder.periodicity",String.valueOf(reminderTaskPeriodicity));
	}

	/**
	 * Reads the UpdateManager-Version attribute from the manifest of the Update Manager installer
	 * jar under lib. Returns -1 when the attribute is absent or the jar cannot be opened; a
	 * non-numeric value throws NumberFormatException.
	 */
	private int getUpdateManagerVersion(){
		String sourceJARFile = DeltaAgentUtil.server_home + File.separator + "lib" + File.separator + "AdventNetUpdateManagerInstaller.jar";
		try (JarFile jarFile = new JarFile(sourceJARFile)) {
			String version = jarFile.getManifest().getMainAttributes().getValue("UpdateManager-Version");
			if(version == null){
				return -1;
			}else{
				return Integer.parseInt(version);
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE,e.getMessage(),e);
		}
		return -1;
	}

	/**
	 * Creates each pluggable class through the thread context class loader and its public
	 * no-argument constructor, so every class must be visible to that loader. Any failure,
	 * including a class of the wrong type, is rethrown as DeltaAgentException 10008 carrying the
	 * cause's message.
	 */
	private void init(){
		keyStoreDir = new File(DeltaAgentUtil.server_home + File.separator + "conf").getAbsolutePath();
		try {
			component = VersioningService.getInstance().getComponent(DeltaAgentUtil.getProductName());
			skipPendingHotswapCheck = properties.getProperty("skip.pending.hotswap").equalsIgnoreCase("true");
			String userInputProviderClass = properties.getProperty("input.provider.class");
			agentInputProvider = (AgentInputProvider)Thread.currentThread().getContextClassLoader().loadClass(userInputProviderClass).getDeclaredConstructor().newInstance();
			// The patch-info validator is optional; without it, the timer run keeps the list
			// produced by its own checks.
			String patchInfoValidatorClass = properties.getProperty("patchinfo.validator.class");
			if(!isNullOrEmpty(patchInfoValidatorClass)){
				patchInfoValidator = (PatchInfoValidator) Thread.currentThread().getContextClassLoader().loadClass(patchInfoValidatorClass).getDeclaredConstructor().newInstance();
			}
			String patchInstallerTaskClass = properties.getProperty("patchinstaller.class");
			Object instance = Thread.currentThread().getContextClassLoader().loadClass(patchInstallerTaskClass).getDeclaredConstructor().newInstance();
			if(instance instanceof PatchInstallerTask){
				patchInstallerTask = (PatchInstallerTask)instance;
			}else{
				throw new IllegalArgumentException("The className value specified for the property patchinstaller.class must be an instance of "+PatchInstallerTask.class.getName());
			}
			// With the key absent, the default provider class is used. With the key present but
			// blank, proxyProvider is left unset.
			String proxyClass = properties.getProperty("proxyprovider.class", "com.zoho.delta.agent.DefaultProxyProvider");
			if(!isNullOrEmpty(proxyClass)){
				instance = Thread.currentThread().getContextClassLoader().loadClass(proxyClass).getDeclaredConstructor().newInstance();
				if(instance instanceof ProxyProvider){
					proxyProvider = (ProxyProvider) instance;
				}else{
					throw new IllegalArgumentException("The className value specified for the property ProxyProvider.class must be an instance of "+ProxyProvider.class.getName());
				}
			}
		} catch (Exception e) {
			throw new DeltaAgentException(10008,e.getMessage(),e);
		}
	}

	/**
	 * Publishes NO_PATCH_ROUTE_TO_LATEST for an empty path or SHORTEST_PATH otherwise, and returns
	 * whether a route exists; every caller ends the run on false.
	 */
	private boolean isValidPathExist(List<PatchInfo> patchInfoList,String baseVersion,String latestVersion){
		if(patchInfoList.isEmpty()){
			patchStatus = new PatchStatus(DeltaAgentStatusCode.NO_PATCH_ROUTE_TO_LATEST);
			patchStatus.setPatchInfoList(patchInfoList);
			patchStatus.setMessage("No shortest path from base version ".concat(baseVersion).concat(" to reach to latest version ").concat(latestVersion));
			DeltaAgentUtil.publish(patchStatus);
			return false;
		}
		patchStatus = new PatchStatus(DeltaAgentStatusCode.SHORTEST_PATH);
		patchStatus.setPatchInfoList(patchInfoList);
		patchStatus.setMessage("Shortest path from base version ".concat(baseVersion).concat(" to reach to latest version ").concat(latestVersion).concat(" is available"));
		DeltaAgentUtil.publish(patchStatus);
		return true;
	}

	/**
	 * Runs one scheduled pass of the patch pipeline. Each stage can end the run early with a
	 * published status. Any exception deletes the whole patches directory and is logged, and the
	 * semaphore is released in every case.
	 */
	final class DeltaAgentTimer extends TimerTask{
		@Override
		public void run() {
			try{
				// Acquired inside the try, so the finally block releases the permit after every
				// return or failure.
				SEMAPHORE.acquireUninterruptibly();
				Map<String,String> agentManifestProperties = DeltaAgentUtil.getAgentManifestProperties(properties);
				String instanceConfigPath = DeltaAgentUtil.server_home + File.separator + "conf" + File.separator + "um_instance.config";
				InstanceConfig instanceConfig = UpdateManagerUtil.getInstanceConfig(instanceConfigPath);
				//Getting keystore password from the um_instance.config file in the conf folder
				String keyStorePassword = instanceConfig.getKeyStorePassword();
				String productName = DeltaAgentUtil.getProductName();
				String resourceUrl = DeltaAgentUtil.getResourceUrl();
				ProxyProperties proxy = DeltaAgentUtil.getProxy(proxyProvider);
				// While this marker exists, the run skips the pending checks and the download,
				// validation, consent and hot swap steps, and only reschedules installation of
				// patches already on disk.
				Path pausePatching = Paths.get(DeltaAgentUtil.server_home,"patches","pause_agent_patching");
				List<PatchInfo> tempPatchInfo = new ArrayList<>();
				//To check resource site is reachable.
				if (!ResourceUtil.isURLAccessible(resourceUrl + "/product.manifest",proxy)) {
					// An unreachable product.manifest ends the run before any keystore or file is
					// changed.
					patchStatus = new PatchStatus(DeltaAgentStatusCode.RESOURCE_NOT_REACHABLE);
					patchStatus.setMessage("Resource site is not reachable at a moment.");
					DeltaAgentUtil.publish(patchStatus);
					return;
				}
				//To get the product location from product.manifest.
				String location = ResourceUtil.getProductLocation(resourceUrl, productName,proxy);
				//To download and store the certificates.
				if(Boolean.parseBoolean(properties.getProperty("sync.certificates", "true"))){
					String defaultCertPath = "certificate.manifest";
					// Common certificates are synced from certificate.manifest first.
					LOGGER.log(Level.INFO,"Common certificate sync started...");
					syncCertificates(keyStorePassword,defaultCertPath,null,resourceUrl,proxy);
					LOGGER.log(Level.INFO,"Common certificate sync completed...");
					LOGGER.log(Level.INFO,"Product specific certificates sync process started...");
					// Example: a location "prod.manifest" is read as "prod-certificate.manifest";
					// any other location is passed unchanged.
					syncCertificates(keyStorePassword,location != null && location.endsWith(".manifest")?location.replace(".manifest", "-certificate.manifest"):location
							,agentManifestProperties,resourceUrl,proxy);
					LOGGER.log(Level.INFO,"Product specific certificates sync process completed...");
					removeCertificates(keyStoreDir,keyStorePassword,aggregatorCertInfoMap);
				}else{
					LOGGER.log(Level.INFO,"Sync certificates is turned off. So skipping the sync for certificates.");
				}
				//To fetch the patch details.
				List<PatchInfo> patchInfoList = DefaultPatchInfoProvider.getPatches(resourceUrl, new LinkedHashMap<>(agentManifestProperties),location,productName,proxy);
				// The manifest properties are passed as a copy. Filtering by sync.patches happens
				// before the reliability and validity checks, so excluded patches are never
				// examined.
				patchInfoList = filterAndGet(patchInfoList);
				LOGGER.log(Level.INFO, "Incoming patch information from patch Server : {0}.",patchInfoList);
				//Validate PatchReliability
				PatchUpdaterUtil.validatePatchReliability(patchInfoList);
				DeltaAgentUtil.validatePatches(patchInfoList);
				if(patchInfoValidator != null){
					patchInfoList = patchInfoValidator.getValidPatches(patchInfoList);
				}
				// The highest candidate version is found with component as the comparator. With no
				// candidates, the base version is used and the run reports UP_TO_DATE.
				String baseVersion = component.version();
				Optional<String> version = patchInfoList.stream()
						.map(PatchInfo::getPatchVersion)
						.max(component);
				String latestVersion = version.orElse(baseVersion);
				if(baseVersion.equals(latestVersion)){
					patchStatus = new PatchStatus(DeltaAgentStatusCode.UP_TO_DATE);
					patchStatus.setMessage("No Upgrades available at a moment, Product is in latest version only");
					DeltaAgentUtil.publish(patchStatus);
					return;
				}
				DeltaAgentUtil.validatePatches(patchInfoList);
				List<PatchInfo> metaPatchInfoList = new ArrayList<>(1);
				// patches.props stores the metadata of downloaded patches next to the .ppm files.
				// The pending checks below run only when it is non-empty and the pause marker is
				// absent.
				File patchesFile = new File(DeltaAgentUtil.server_home + File.separator + "patches" + File.separator + "patches.props");
				if((patchesFile.exists() && patchesFile.length() > 0) && !Files.exists(pausePatching)) {
					File[] patchFiles = new File(patchesFile.getParent()).listFiles();
					metaPatchInfoList = DeltaAgentUtil.readPatchMetaInfo(patchesFile);
					if(patchFiles != null) {
						List<String> ppmFilesList = Arrays.stream(patchFiles)
								.map(File::getName)
								.filter(str -> str.endsWith(".ppm"))
								.collect(Collectors.toList());
						if(!ppmFilesList.isEmpty()) {
							// Applied .ppm files are dropped from the metadata and deleted from
							// disk, and the trimmed metadata is written back before the pending
							// checks use it.
							List<String> alreadyAppliedPatches = ppmFilesList.stream()
									.map(str -> Paths.get(patchesFile.getParentFile().toString(), str))
									.filter(UpdateManager::isPatchAppliedSuccessfully)
									.map(path -> path.getFileName().toString())
									.collect(Collectors.toList());
							if(!alreadyAppliedPatches.isEmpty()) {
								List<PatchInfo> updatedMetaPatchInfoList = new ArrayList<>(1);
								metaPatchInfoList.stream()
										.filter(storedPatch -> !alreadyAppliedPatches.contains(storedPatch.getFileName()))
										.forEachOrdered(updatedMetaPatchInfoList::add);
								alreadyAppliedPatches.forEach(str -> DeltaAgentUtil.delete(new File(patchesFile.getParentFile().toString()+File.separator+str)));
								DeltaAgentUtil.storePatchMetaInfo(patchesFile, updatedMetaPatchInfoList);
								metaPatchInfoList = updatedMetaPatchInfoList;
							}
							// A hot-swapped patch whose .ppm is still present still waits for a
							// restart. New upgrades are held back until then, unless
							// skip.pending.hotswap is true.
							if(!skipPendingHotswapCheck && metaPatchInfoList.stream().anyMatch(metaPatch -> metaPatch.isHotSwapped() && ppmFilesList.contains(metaPatch.getFileName()))) {
								patchStatus = new PatchStatus(DeltaAgentStatusCode.PENDING_HOTSWAP_PATCH_INSTALLATION);
								patchStatus.setMessage("Please restart to apply hotSwapped ppm before looking for new upgrades");
								patchStatus.setPatchInfoList(metaPatchInfoList);
								DeltaAgentUtil.publish(patchStatus);
								return;
							}
							// If every incoming patch is already in the stored metadata, nothing
							// new needs downloading, so the run reports the pending set and stops.
							// The comparison relies on PatchInfo equality through a HashSet.
							if(!patchInfoList .isEmpty() && !metaPatchInfoList.isEmpty() && new HashSet<>(metaPatchInfoList).containsAll(patchInfoList)) {
								patchStatus = new PatchStatus(DeltaAgentStatusCode.PENDING_PATCH_INSTALLATION);
								patchStatus.setMessage("New Upgrades are already downloaded and ready to install");
								patchStatus.setPatchInfoList(metaPatchInfoList);
								DeltaAgentUtil.publish(patchStatus);
								return;
							}
						}
					}
				}
				//To get shortest path from the base version to latest version
				ShortestPath sp = new ShortestPath(patchInfoList,baseVersion,latestVersion,component);
				// The path is the chain of patches leading from the base version to the latest
				// one; an empty result stops the run.
				patchInfoList = sp.getShortestPath();
				if(!isValidPathExist(patchInfoList,baseVersion,latestVersion)){
					return;
				}
				// With the pause marker present, the path is parked in tempPatchInfo and the
				// working list is emptied. The download, checksum, consent, integrity and hot swap
				// loops then have nothing to process, and the list is restored before scheduling.
				if (Files.exists(pausePatching)) {
					LOGGER.info("As the patches were already downloaded, will call the schedule for patches");
					tempPatchInfo.addAll(patchInfoList);
					patchInfoList.clear();
				}
				//Download the patches using shortest path.
				int patchRetryDownloadCount = Integer.parseInt(properties.getProperty("patch.retry.download.count"));
				try {
					// Downloads go into the patches directory next to patches.props; any failure
					// becomes DeltaAgentException 10003.
					DeltaAgentUtil.downloadPatches(patchesFile.getParentFile().toPath(), patchInfoList,patchRetryDownloadCount,proxyProvider);
					patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_DOWNLOADED);
					patchStatus.setMessage("Patch(s) are downloaded and ready to install");
					patchStatus.setPatchInfoList(patchInfoList);
					DeltaAgentUtil.publish(patchStatus);
				}catch(Exception io) {
					throw new DeltaAgentException(10003,"Exception occurred when downloading patches",io);
				}
				//To Validate the patch's downloaded
				int patchRetryValidateCount = Integer.parseInt(properties.getProperty("patch.retry.validate.count"));
				// Each patch gets its own retry budget. Example with a count of 2: a matching
				// first checksum publishes CHECKSUM_VALIDATED. A mismatch deletes the file,
				// downloads it again and leaves 1 try. Two mismatches bring the count to 0 and end
				// the run with 10005.
				for (PatchInfo patch : patchInfoList) {
					int retryValidateCount = patchRetryValidateCount;
					String patchLocation = patchesFile.getParent() + File.separator + patch.getFileName();
					File file = new File(patchLocation);
					while(retryValidateCount > 0) {
						String fileCheckSum;
						try {
							// A read failure ends the run with 10004 instead of using up a retry.
							fileCheckSum = DeltaAgentUtil.getSHA512Checksum(file);
						}catch(IOException ioe) {
							throw new DeltaAgentException(10004,ioe.getMessage());
						}
						if (!fileCheckSum.equals(patch.getCheckSum())) {
							LOGGER.log(Level.INFO,"Deleting a patch file {0}",file);
							DeltaAgentUtil.delete(file);
							try {
								DeltaAgentUtil.downloadPatches(patchesFile.getParentFile().toPath(), Collections.singletonList(patch),patchRetryDownloadCount,proxyProvider);
								retryValidateCount--;
							}catch(Exception io) {
								throw new DeltaAgentException(10003,"Exception occurred when downloading patches",io);
							}
						} else {
							patchStatus = new PatchStatus(DeltaAgentStatusCode.CHECKSUM_VALIDATED);
							patchStatus.setMessage("Checksum verified for the patch : "+file.getCanonicalPath());
							patchStatus.setPatchLocation(file.getCanonicalPath());
							patchStatus.setPatchInfoList(Collections.singletonList(patch));
							DeltaAgentUtil.publish(patchStatus);
							break;
						}
					}
					// Reached with 0 only when the loop ended without a break, that is, when the
					// whole budget was used up.
					if(retryValidateCount == 0) {
						throw new DeltaAgentException(10005,"Checksum validation failed for the patch :" +file.getCanonicalPath());
					}
				}
				List<PatchInfo> patchesToBeDeleted = new ArrayList<>();
				// Consent recorded in the stored metadata from an earlier run is reused, so the
				// user is not asked twice for the same file.
				List<String> selfSignedPatches = metaPatchInfoList.stream().filter(PatchInfo::isPatchConsentObtained).map(PatchInfo::getFileName).collect(Collectors.toList());
				for(PatchInfo patchInfo : patchInfoList){
					String patchLocation = patchesFile.getParent() + File.separator + patchInfo.getFileName();
					if(selfSignedPatches.contains(patchInfo.getFileName())){
						LOGGER.log(Level.INFO,"Skipping self-signed patch consent for the patch : {0} as it was already obtained",patchLocation);
						continue;
					}
					// Archives that are not trusted need consent. setPatchConsent marks the patch
					// as asked whatever the answer, and a refusal deletes the file and queues the
					// patch for removal from the path.
					if(!JarSignerUtils.isTrustedArchive(patchLocation)){
						patchStatus = new PatchStatus(DeltaAgentStatusCode.SELF_SIGNED_PATCH_CONSENT);
						patchStatus.setMessage("Warning : Patch file downloaded from patch server requires user consent as patch file is signed using self-signed certificate");
						patchStatus.setPatchLocation(patchLocation);
						patchStatus.setPatchInfoList(Collections.singletonList(patchInfo));
						DeltaAgentUtil.publish(patchStatus);
						boolean consent = agentInputProvider.getSelfSignedPatchConsent(patchInfo);
						DeltaAgentUtil.audit((consent?"Accepted":"Rejecting").concat(" consent for using self-signed patch : "+patchLocation));
						patchInfo.setPatchConsent();
						if(!consent){
							String message = "The self-signed patch identified by name : "+patchInfo.getFileName()+" is deleted from patches folder as end-user consent turns negative";
							//Delete the patch.
							DeltaAgentUtil.delete(new File(patchLocation));
							patchStatus = new PatchStatus(DeltaAgentStatusCode.SELF_SIGNED_PATCH_DELETED);
							patchStatus.setMessage(message);
							patchStatus.setPatchInfoList(Collections.singletonList(patchInfo));
							patchStatus.setPatchLocation(patchLocation);
							DeltaAgentUtil.publish(patchStatus);
							//Add patch info to remove list.
							patchesToBeDeleted.add(patchInfo);
						}
					}
				}
				// Removing refused patches can break the chain, so the path is recomputed from
				// what remains, and the run stops if no route is left.
				if(!patchesToBeDeleted.isEmpty()){
					patchInfoList.removeAll(patchesToBeDeleted);
					sp = new ShortestPath(patchInfoList,baseVersion,latestVersion,component);
					patchInfoList = sp.getShortestPath();
					if(!isValidPathExist(patchInfoList,baseVersion,latestVersion)){
						LOGGER.log(Level.INFO, "Shortest path to the latest patch is not available after excluding self-signed patches.");
						return;
					}
				}
				//To perform Integrity Check on the patches
				for (PatchInfo patchInfo : patchInfoList) {
					String downloadLocation = patchesFile.getParent() + File.separator +patchInfo.getFileName();
					File file = new File(downloadLocation);
					// Verified against the synced keystore. Any state other than SUCCESS ends the
					// run with 10006, and the catch then deletes the patches directory.
					PatchIntegrityState pis = PatchIntegrityVerifier.verifyPatch(file.getCanonicalPath(), keyStoreDir,keyStorePassword);
					LOGGER.log(Level.INFO, "Patch integrity state :{0} for patch file : {1}.",new Object[]{pis, file.getCanonicalPath()});
					if (pis == PatchIntegrityState.SUCCESS) {
						patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INTEGRITY_VERIFIED);
						patchStatus.setMessage("Patch integrity validation passed for the patch : "+file.getCanonicalPath());
						patchStatus.setPatchLocation(file.getCanonicalPath());
						patchStatus.setPatchInfoList(Collections.singletonList(patchInfo));
						DeltaAgentUtil.publish(patchStatus);
					} else {
						throw new DeltaAgentException(10006,"Integrity validation failed for the patch "+file.getCanonicalPath());
					}
				}
				// The list is emptied so it can be reused for patches whose EULA is refused.
				patchesToBeDeleted.clear();
				List<String> eulaConsentedPatches = metaPatchInfoList.stream().filter(PatchInfo::isEULAConsentObtained).map(PatchInfo::getFileName).collect(Collectors.toList());
				for(PatchInfo patchInfo : patchInfoList){
					String patchLocation = patchesFile.getParent() + File.separator + patchInfo.getFileName();
					if(eulaConsentedPatches.contains(patchInfo.getFileName())){
						LOGGER.log(Level.INFO,"Skipping getting EULA consent for patch : {0} as it was already obtained.",patchLocation);
						continue;
					}
					EULA eula = EULAUtils.getEULA(DeltaAgentUtil.server_home, new File(patchLocation).getCanonicalPath());
					if(eula !=null){
						String code = eula.getEULAConstant().getCode();
						// Only these two EULA codes lead to a consent prompt; a patch with another
						// code or with no EULA passes through unchanged.
						if(code.equals("EULA01") || code.equals("EULA03")){
							LOGGER.log(Level.INFO,"Going to get consent for EULA included in the patch : {0}",patchLocation);
							patchStatus = new PatchStatus(DeltaAgentStatusCode.EULA_CONSENT);
							patchStatus.setMessage("Warning : Patch file downloaded from patch server contains EULA which needs to be read & accepted before proceeding.");
							patchStatus.setPatchLocation(patchLocation);
							DeltaAgentUtil.publish(patchStatus);
							// The EULA path is set on the PatchInfo before asking, so the input
							// provider has it when deciding.
							patchInfo.setEulaFilePath(eula.getEULAPath().normalize().toString());
							boolean consent = agentInputProvider.getEULAConsentForPatch(patchInfo);
							DeltaAgentUtil.audit(eula.getEULAConstant().getMessage());
							DeltaAgentUtil.audit((consent?"Accepted":"Rejecting").concat(" consent for EULA for the patch : "+patchLocation));
							patchInfo.setEULAConsent(consent);
							if(!consent){
								LOGGER.log(Level.INFO,"The patch identified by name : {0} is deleted from patches folder as EULA consent turns negative",patchInfo.getFileName());
								//Delete the patch.
								DeltaAgentUtil.delete(new File(patchLocation));
								//Add patch info to remove list.
								patchesToBeDeleted.add(patchInfo);
							}
						}
					}
				}
				// Recomputes the path the same way as after the self-signed step, this time
				// without the patches whose EULA was refused.
				if(!patchesToBeDeleted.isEmpty()){
					patchInfoList.removeAll(patchesToBeDeleted);
					sp = new ShortestPath(patchInfoList,baseVersion,latestVersion,component);
					patchInfoList = sp.getShortestPath();
					if(!isValidPathExist(patchInfoList,baseVersion,latestVersion)){
						LOGGER.log(Level.INFO, "Shortest path to the latest patch is not available after excluding EULA rejected patches.");
						return;
					}
				}
				String patchesDir = patchesFile.getParent();
				// When enabled, creates the pause marker in the patches directory. createNewFile
				// returns false and changes nothing if the marker already exists; later runs find
				// it through pausePatching.
				if(Boolean.parseBoolean(properties.getProperty("on.restart.pause.agent.patching", "false"))){
					File restartTouchFile = Paths.get(patchesDir,"pause_agent_patching").toFile();
					LOGGER.log(Level.INFO,"Create restart touch file to restrict apply of patches during server restart  :: {0}",restartTouchFile.createNewFile());
				}
				boolean hotswapCheck = false;
				// Hot swap is attempted only when every patch in the path is hot swappable. An
				// empty list, or a check that throws, counts as not swappable.
				if (!patchInfoList.isEmpty()) {
					hotswapCheck = patchInfoList.stream()
											.map(patchInfo -> new File(patchesDir+File.separator+patchInfo.getFileName()))
											.allMatch(patchFile -> {
												try {
													return PatchUpdaterUtil.isHotSwappable(patchFile);
												}catch (Exception e) {
													return false;
												}
											});
				}
				// Checks if the ppm's to be applied are hotswappable with user consent.
				if(hotswapCheck){
					// The provider gets a read-only view, so it cannot alter the path it is being
					// asked about.
					List<PatchInfo> patchInfoCopy = Collections.unmodifiableList(patchInfoList);
					patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_CONSENT);
					patchStatus.setMessage("Warning : Patch file downloaded from patch server requires user consent before proceeding HotSwap");
					patchStatus.setPatchInfoList(patchInfoCopy);
					DeltaAgentUtil.publish(patchStatus);
					// One consent covers every patch in the path; the audit line lists their file
					// names separated by commas.
					boolean consent = agentInputProvider.getHotswapConsent(patchInfoCopy);
					DeltaAgentUtil.audit((consent?"Accepted":"Rejecting").concat(" consent for HotSwapping patches : "+patchInfoList.stream().map(PatchInfo::getFileName).collect(Collectors.joining(","))));
					if(consent){
						// Patches are swapped in path order. For each one, the handler must
						// approve the patch, then preInvoke runs, the classes are swapped and
						// postInvoke runs. A failure after preInvoke has started undoes the steps
						// already taken before the exception moves on.
						for(PatchInfo patchInfo :  patchInfoList){
							File ppmFile = new File(patchesDir+File.separator+patchInfo.getFileName());
							HotSwapInstaller hotSwapInstaller = new HotSwapInstaller(DeltaAgentUtil.server_home,ppmFile);
							try {
								LOGGER.log(Level.INFO,"Initiating Hotswap for the patch : {0}.",patchInfo.getFileName());
								//To load the HotSwapHandler class from the ppm file
								hotSwapInstaller.loadHotSwapHandlerClassFromPatch(patchInfo.getFileName());
								// The handler class is loaded from the patch first and only then
								// created by name through the context class loader.
								HotSwapHandler hotSwapHandler = (HotSwapHandler)Thread.currentThread().getContextClassLoader().loadClass(HotSwapHandlerImpl.class.getName()).getDeclaredConstructor().newInstance();
								//Validate the Patch for HotSwapping.
								if(!hotSwapHandler.allowPatchUpgrade(UpdateManagerUtil.getInfXmlData(ppmFile.toString()))){
									throw new Exception("Patch Validation denied for HotSwapping the patch : "+ppmFile.getName());
								}
								try{
									//Perform the PreInvoke
									hotSwapHandler.preInvoke();
								}catch(Throwable t){
									hotSwapHandler.revertPreInvoke(t);
									throw new Exception("Error occurred when performing PreInvoke for the patch : "+ppmFile.getName(),t);
								}
								//Perform Hotswap
								List<String> hotSwappedClasses;
								try
								{
									hotSwappedClasses = hotSwapInstaller.applyHotswap();
								}catch (Exception e){
									hotSwapHandler.revertPreInvoke(e);
									LOGGER.log(Level.SEVERE,e.getMessage(),e);
									throw new Exception("Error occurred when HotSwapping the patch : "+ ppmFile.getName());
								}

								try {
									//Perform Post Invoke
									hotSwapHandler.postInvoke();
								}catch(Throwable t){
									// The undo runs in reverse order: first the post-invoke
									// changes, then the swapped classes, then the pre-invoke
									// changes.
									hotSwapHandler.revertPostInvoke(t);
									hotSwapInstaller.revert(hotSwappedClasses);
									hotSwapHandler.revertPreInvoke(t);
									throw new Exception("Error occurred when performing PostInvoke for the patch : "+ppmFile.getName(),t);
								}
								String hotswapMessage = "Patch : "+ ppmFile.getName() +" HotSwapped successfully";
								LOGGER.log(Level.INFO,hotswapMessage);

								patchInfo.setHotSwappedClasses(hotSwappedClasses);
							}catch(Exception e){
								// The first failure stops the loop. Patches swapped before it keep
								// their swapped classes, and clearing hotswapCheck suppresses the
								// overall success status.
								hotswapCheck = false;
								LOGGER.log(Level.SEVERE,e.getMessage(),e);
								LOGGER.log(Level.SEVERE,"Error occurred when trying to Hotswap the patch : {0} at runtime, patch will be applied in scheduled time.",patchInfo.getFileName());
								patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_FAILED);
								patchStatus.setMessage(e.getMessage());
								patchStatus.setPatchLocation(ppmFile.getCanonicalPath());
								patchStatus.setPatchInfoList(Collections.singletonList(patchInfo));
								DeltaAgentUtil.publish(patchStatus);
								break;
							}finally {
								// Cleanup runs after every patch, whether or not the swap worked.
								hotSwapInstaller.cleanup();
							}
						}
						if(hotswapCheck){
							patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_SUCCESS);
							patchStatus.setMessage("Patch(es) HotSwapped successfully");
							patchStatus.setPatchInfoList(patchInfoList);
							DeltaAgentUtil.publish(patchStatus);
						}
					}else{
						patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_ATTEMPT_SKIPPED);
						patchStatus.setMessage("Patch(es) Hotswap attempt skipped as the end-user consent turns negative.");
						patchStatus.setPatchInfoList(patchInfoList);
						DeltaAgentUtil.publish(patchStatus);
					}
				}else{
					patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_ATTEMPT_SKIPPED);
					patchStatus.setMessage("Patch(es) Hotswap attempt skipped as there is no possibility of Hot-swapping.");
					patchStatus.setPatchInfoList(patchInfoList);
					DeltaAgentUtil.publish(patchStatus);
				}
				// Writes the final path, with its consent flags and swapped classes, to
				// patches.props, which the next run reads back for its consent and pending hot
				// swap checks.
				DeltaAgentUtil.storePatchMetaInfo(patchesFile,patchInfoList);

				// Restores the path parked in the pause case, so installation is scheduled for the
				// patches already downloaded.
				if (Files.exists(pausePatching) && !tempPatchInfo.isEmpty()&& patchInfoList.isEmpty()){
					LOGGER.info("Going to set patchinfo list for the patches downloaded as they are ready to be scheduled.");
					patchInfoList.addAll(tempPatchInfo);
					tempPatchInfo.clear();
				}

				//To get the minimum patch validity date from the patches to be applied.
				LocalDateTime minPatchValidity = DeltaAgentUtil.getMinPatchValidity(patchInfoList);
				//Get the reminder time
				long reminderTaskPeriodicity = Long.parseLong(properties.getProperty("reminder.periodicity"));
				// The reminder period is stored in minutes and converted here; for example, 60
				// becomes 3600000 ms.
				reminderTaskPeriodicity = TimeUnit.MINUTES.toMillis(reminderTaskPeriodicity);

				// An existing scheduler is kept and adjusted. A different reminder period is
				// updated, a changed earliest validity shuts down its timer, and if it still has
				// an apply time, the new patches join that schedule and the run stops.
				TaskScheduler task = TaskScheduler.getInstance();
				if (task != null) {
					if (task.getReminderPeriodicity() != reminderTaskPeriodicity) {
						task.updateReminderPeriodicity(reminderTaskPeriodicity);
						LOGGER.info("Task reminder period updated.");
					}
					// The validity dates are compared with compareTo, so a scheduler with no
					// stored validity, or with a different one, has its current timer shut down.
					if (minPatchValidity != null && (task.getMinPatchValidity() == null ||
							task.getMinPatchValidity().compareTo(minPatchValidity) != 0)) {
						String message = "Current installer task cancelled, new installer task will be scheduled with new schedule time.";
						patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_CANCELLED);
						patchStatus.setMessage(message);
						DeltaAgentUtil.publish(patchStatus);
						//Shutdown the timer
						task.shutDownTimer();
					}
					if (task.getCurrentPatchApplyTime() != null) {
						String message = "Installer task already scheduled and new patch(es) will get installed cumulatively with old scheduled time, hence task scheduling is skipped.";
						patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SKIPPED);
						patchStatus.setMessage(message);
						DeltaAgentUtil.publish(patchStatus);
						return;                     //Else skipping TaskScheduler.
					}
				} else {
					// On the first run, the scheduler is built from the validity bound, the
					// reminder period and the installer task.
					task = new TaskScheduler(minPatchValidity, reminderTaskPeriodicity, patchInstallerTask);
				}
				// A null time from the provider throws, and the catch treats it like any other
				// failure, deleting the patches directory.
				LocalDateTime scheduledDate = agentInputProvider.getScheduleTime(minPatchValidity,DeltaAgentUtil.simpleDateFormat);
				if(scheduledDate == null){
					throw new NullPointerException("Patch Scheduled Time cannot be null.");
				}
				// Without a validity date, the provider's first answer is accepted with no bound
				// and no past-time check.
				if (minPatchValidity != null) {
					LOGGER.log(Level.INFO, "Patch(es) should be applied before {0}",minPatchValidity);
					// Keeps asking the provider until the time is neither after the earliest
					// validity nor before now, publishing SCHEDULE_DATE_AHEAD with a reason for
					// each rejection.
					do {
						patchStatus = new PatchStatus(DeltaAgentStatusCode.SCHEDULE_DATE_AHEAD);
						patchStatus.setScheduledTime(scheduledDate);
						// Example: with validity ending at 12:00, a proposed 13:00 is rejected; at
						// 11:30, a proposed 11:00 is rejected as being in the past; 11:45 is
						// accepted.
						if (scheduledDate.isAfter(minPatchValidity)) {
							patchStatus.setMessage("One of the ppm's have patch validity shorter than the scheduled time");
							DeltaAgentUtil.publish(patchStatus);
							scheduledDate = agentInputProvider.getScheduleTime(minPatchValidity, DeltaAgentUtil.simpleDateFormat);
						}else if(LocalDateTime.now(ZoneId.systemDefault()).isAfter(scheduledDate)){
							patchStatus.setMessage("The patch installation time should be strictly later than the current time");
							DeltaAgentUtil.publish(patchStatus);
							scheduledDate = agentInputProvider.getScheduleTime(minPatchValidity, DeltaAgentUtil.simpleDateFormat);
						}
					} while (scheduledDate.isAfter(minPatchValidity) ||    //If scheduledDate is ahead of min(patchValidityDates)
							LocalDateTime.now(ZoneId.systemDefault()).isAfter(scheduledDate) //If scheduledDate is behind current time
					);
				}
				patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SCHEDULED);
				patchStatus.setMessage("Patch installation task is scheduled at ".concat(scheduledDate.toString()));
				patchStatus.setScheduledTime(scheduledDate);
				patchStatus.setPatchInfoList(patchInfoList);
				DeltaAgentUtil.publish(patchStatus);
				// Example: an install at 10:00 with a 60 minute reminder gives a reminder at
				// 09:00. If the time is already past 09:00, the task is scheduled without a
				// reminder.
				LocalDateTime reminderDate = scheduledDate.minus(reminderTaskPeriodicity, ChronoUnit.MILLIS);
				if (LocalDateTime.now(ZoneId.systemDefault()).isAfter(reminderDate)) {
					LOGGER.log(Level.INFO,"Reminder task scheduling time specified should be greater than current time, skipping reminder task.");
					task.schedule(scheduledDate,false);
				}else{
					patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_REMINDER_TASK_SCHEDULED);
					patchStatus.setMessage("Patch reminder task is scheduled at ".concat(reminderDate.toString()));
					patchStatus.setReminderTime(reminderDate);
					DeltaAgentUtil.publish(patchStatus);
					task.schedule(scheduledDate,true);
				}
			} catch (Exception e) {
				// Deleting the whole patches folder removes partial downloads together with
				// patches.props, the pause marker and any waiting .ppm files, so the next run
				// starts from an empty folder.
				DeltaAgentUtil.delete(new File(DeltaAgentUtil.server_home + File.separator + "patches"));
				LOGGER.log(Level.SEVERE,e.getMessage(),e);
			}finally {
				SEMAPHORE.release();
			}
		}
	}

	/**
	 * Applies sync.patches: "all" keeps every patch, "none" returns an empty list, and any other
	 * value, including the default "emergency", keeps only patches whose type is "Security" in any
	 * letter case. A null or empty input also gives an empty list.
	 */
	private List<PatchInfo> filterAndGet(List<PatchInfo> patchInfoList){
		if(patchInfoList!= null && !patchInfoList.isEmpty()) {
			boolean allPatchesSync = false;
			boolean emergencyPatchesSync = true;
			String patchesSync = properties.getProperty("sync.patches", "emergency");
			if (patchesSync.equalsIgnoreCase("all")) {
				allPatchesSync = true;
			} else if (patchesSync.equalsIgnoreCase("none")) {
				emergencyPatchesSync = false;
			} else {
				allPatchesSync = false;
				emergencyPatchesSync = true;
			}
			if (allPatchesSync) {
				LOGGER.log(Level.INFO, "Patches sync is turned on, so skipping the filter of patches.");
			} else if (emergencyPatchesSync) {
				LOGGER.log(Level.INFO, "Emergency patches sync is turned on and other patches sync is turned off, so filtering emergency patches for download.");
				// Return emergency patches
				return patchInfoList.stream().filter(patchInfo -> patchInfo.getPatchType().equalsIgnoreCase("Security")).collect(Collectors.toList());
			} else {
				LOGGER.log(Level.INFO, "Returning empty patch info list as patches sync is turned off.");
				// The returned list is immutable, so callers must not add to or remove from it.
				return Collections.emptyList();
			}
		}else{
			LOGGER.log(Level.INFO,"Returning empty patch info list as patches sync is turned off.");
			return Collections.emptyList();
		}
		// Return all patches
		return patchInfoList;
	}
}
