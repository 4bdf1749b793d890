// The example host: a stand-in for the server product that loads the agent. It delivers the
// "Server Started" notification, answers the agent's questions from the console, prints each
// event and "installs" patches by recording them in the server home.
package example;

import com.adventnet.mfw.message.MessageListener;
import com.zoho.delta.agent.AgentInputProvider;
import com.zoho.delta.agent.DeltaAgent;
import com.zoho.delta.agent.DeltaAgentUtil;
import com.zoho.delta.agent.PatchInfo;
import com.zoho.delta.agent.PatchInstallerTask;
import com.zoho.delta.agent.PatchStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.stream.Collectors;

public class ExampleHost
{
	private static final BufferedReader CONSOLE = new BufferedReader(new InputStreamReader(System.in));

	public static void main(String[] args) throws Exception {
		System.setProperty("server.home", Paths.get(args[0]).toAbsolutePath().toString());
		// What the host's "Server Started" notification makes DeltaAgent.onMessage do.
		new DeltaAgent();
		Thread.currentThread().join();
	}

	static synchronized String ask(String question){
		System.out.print(question + " ");
		System.out.flush();
		try {
			String answer = CONSOLE.readLine();
			return answer == null ? "" : answer.trim();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static boolean consent(String question){
		return ask(question + " [y/n]").equalsIgnoreCase("y");
	}

	public static class ConsoleInput implements AgentInputProvider
	{
		@Override
		public boolean haltAgent() {
			return false;
		}

		@Override
		public boolean getConsentForImportCertificate(X509Certificate certificate) {
			return consent("Import the self-signed certificate " + certificate.getSubjectX500Principal() + "?");
		}

		@Override
		public boolean getSelfSignedPatchConsent(PatchInfo patchInfo) {
			return consent("Use the self-signed patch " + patchInfo + "?");
		}

		@Override
		public boolean getEULAConsentForPatch(PatchInfo patchInfo) {
			try {
				System.out.println(Files.readString(Paths.get(patchInfo.getEulaFilePath())));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return consent("Accept the EULA of " + patchInfo + " shown above?");
		}

		@Override
		public boolean getHotswapConsent(List<PatchInfo> patchInfoList) {
			return consent("Hot-swap the patches " + patchInfoList + " now?");
		}

		@Override
		public LocalDateTime getScheduleTime(LocalDateTime minPatchValidity, String dateFormat) {
			while(true){
				try {
					return LocalDateTime.parse(ask("Install time (" + dateFormat + "), before " + minPatchValidity + ":"), DateTimeFormatter.ofPattern(dateFormat));
				} catch (DateTimeParseException e) {
					System.out.println("Not a time in " + dateFormat + ".");
				}
			}
		}
	}

	public static class Installer implements PatchInstallerTask
	{
		@Override
		public void remind(LocalDateTime installTime) {
			System.out.println("Reminder: patches will be installed at " + installTime);
		}

		/**
		 * Records the ppm names in conf/applied_patches.txt and the last patch's version in
		 * conf/versions.props.
		 */
		@Override
		public void install(List<PatchInfo> patchInfoList) {
			Path conf = Paths.get(DeltaAgentUtil.server_home, "conf");
			try {
				Files.writeString(conf.resolve("applied_patches.txt"), patchInfoList.stream().map(patch -> patch.getFileName() + System.lineSeparator()).collect(Collectors.joining()), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				if(!patchInfoList.isEmpty()){
					Files.writeString(conf.resolve("versions.props"), DeltaAgentUtil.getProductName() + "=" + patchInfoList.get(patchInfoList.size() - 1).getPatchVersion() + System.lineSeparator());
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			System.out.println("Installed " + patchInfoList);
		}
	}

	public static class StatusPrinter implements MessageListener
	{
		@Override
		public void onMessage(Object msg) {
			PatchStatus ps = (PatchStatus) msg;
			System.out.println("[printer 1.0] " + ps.getStatusCode() + " : " + ps.getMessage());
		}
	}
}
