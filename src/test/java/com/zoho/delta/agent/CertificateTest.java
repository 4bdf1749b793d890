/*
 * Exercises certificate syncing end to end through the Harness helper and its local site server.
 * It covers an unreachable site, syncing switched off and then on, refused and then accepted
 * consent for a self-signed certificate, removal of a certificate the manifest stops listing, and
 * a blacklist that ends in failure code 10001. It also checks that requests go through an
 * authenticating proxy.
 */
package com.zoho.delta.agent;

import com.zoho.tools.CertificateUtil;
import org.junit.Test;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import static com.zoho.delta.agent.DeltaAgentStatusCode.RESOURCE_NOT_REACHABLE;
import static com.zoho.delta.agent.DeltaAgentStatusCode.SELFSIGNED_CERTIFICATE_IMPORT_CONSENT;
import static com.zoho.delta.agent.DeltaAgentStatusCode.UP_TO_DATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CertificateTest
{
	@Test
	public void reportsUnreachableSite() throws Exception {
		Harness h = new Harness();
		// Stopping the server before the pass makes every request to the site fail.
		h.server.stop(0);
		h.pass(new DeltaAgent());
		assertEquals(RESOURCE_NOT_REACHABLE, Harness.lastCode());
		// Exactly three events are expected before the pass ends, and no keystore file may be
		// created.
		assertEquals(3, Harness.EVENTS.size());
		assertFalse(Files.exists(h.home.resolve("conf/manageengine.keystore")));
	}

	@Test
	public void syncsCertificates() throws Exception {
		Harness h = new Harness();
		String conf = h.home.resolve("conf").toString();
		h.set("sync.patches", "none");
		h.set("sync.certificates", "false");
		DeltaAgent agent = new DeltaAgent();
		h.pass(agent);
		// With sync.certificates false, no keystore exists after the pass, yet it still ends
		// UP_TO_DATE.
		assertFalse(CertificateUtil.isKeyStoreExists(conf));
		assertEquals(UP_TO_DATE, Harness.lastCode());

		h.set("sync.certificates", "true");
		agent = new DeltaAgent();
		// Consent for the self-signed certificate is refused on this pass only; the list is
		// cleared before the next one.
		Harness.REJECT.add("certificate CN=SampleSelfSigned");
		h.pass(agent);
		assertTrue(Harness.codes().contains(SELFSIGNED_CERTIFICATE_IMPORT_CONSENT));
		// Consent was asked for the CA and the self-signed certificate, in that order, and for
		// nothing else.
		assertEquals(List.of("certificate CN=SampleCA", "certificate CN=SampleSelfSigned,O=Sample"), Harness.CALLS);
		List<?> trusted = CertificateUtil.getCertificates(conf, "changeit");
		assertTrue(trusted.contains(h.certificate("signer.pem")));
		assertFalse(trusted.contains(h.certificate("selfsigned.pem")));
		assertTrue(CertificateUtil.isBlackListed(h.certificate("revoked.der"), conf, "changeit"));
		// The refusal is audited with the certificate's subject and serial number.
		assertTrue(h.read(h.home.resolve("logs/audit.log")).contains("CN=SampleSelfSigned and Serial Number :: " + h.certificate("selfsigned.pem").getSerialNumber() + " into keystore is Rejected"));

		Harness.REJECT.clear();
		// The same agent runs again; with consent now given, the certificate is imported and the
		// acceptance audited.
		h.pass(agent);
		assertTrue(CertificateUtil.getCertificates(conf, "changeit").contains(h.certificate("selfsigned.pem")));
		assertTrue(h.read(h.home.resolve("logs/audit.log")).contains("into keystore is Accepted"));

		// The edition/standard node now lists only ca.pem and signer.pem, so the self-signed
		// certificate leaves the keystore while signer.pem stays.
		Files.writeString(h.site.resolve("sample/sample-certificate.manifest"), "{\"edition\": {\"standard\": {\"active\": [\"certs/ca.pem\", \"certs/signer.pem\"]}}}");
		h.pass(agent);
		assertFalse(CertificateUtil.isCertificateExists(h.certificate("selfsigned.pem"), conf, "changeit"));
		assertTrue(CertificateUtil.isCertificateExists(h.certificate("signer.pem"), conf, "changeit"));

		// A root certificate.manifest that blacklists both active certificates makes the pass fail
		// with code 10001.
		Files.writeString(h.site.resolve("certificate.manifest"), "{\"blacklisted\": [\"certs/ca.pem\", \"certs/signer.pem\"]}");
		h.pass(agent);
		assertEquals(10001, Harness.failureCode());
	}

	@Test
	public void requestsGoThroughProxy() throws Exception {
		Harness h = new Harness();
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			// Closing the socket frees the port, so nothing listens there afterwards.
			closedPort = socket.getLocalPort();
		}
		// The site's own server answers as the proxy; the resource url points where nothing listens.
		h.set("resource.url", "http://127.0.0.1:" + closedPort);
		h.set("proxy.host", "127.0.0.1");
		h.set("proxy.port", String.valueOf(h.server.getAddress().getPort()));
		h.set("proxy.user", "agent");
		h.set("proxy.password", "secret");
		h.set("sync.patches", "none");
		h.pass(new DeltaAgent());
		// This can pass only if the requests went through the proxy, since nothing listens at the
		// resource url.
		assertEquals(UP_TO_DATE, Harness.lastCode());
		assertTrue(h.requests.contains("/sample/sample-certificate.manifest"));
		// The configured user and password joined by a colon and Base64-encoded, as
		// ResourceUtil.openStream builds the header.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("agent:secret".getBytes()), h.proxyAuthorization);
	}
}
