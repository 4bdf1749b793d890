// Stand-in for the host's update manager utilities: the instance config, the audit log in
// <server.home>/logs/audit.log and the inf.xml attributes of a ppm.
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.InstanceConfig;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Properties;
import java.util.jar.JarFile;

public class UpdateManagerUtil
{
	public static InstanceConfig getInstanceConfig(String path) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(path))) {
			properties.load(reader);
		}
		return new InstanceConfig(properties);
	}

	public static synchronized void audit(String line){
		Path log = Paths.get(System.getProperty("server.home"), "logs", "audit.log");
		try {
			Files.createDirectories(log.getParent());
			Files.writeString(log, LocalDateTime.now() + " " + line + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static Properties getInfXmlData(String ppmPath) throws Exception {
		try (JarFile ppm = new JarFile(ppmPath); InputStream in = ppm.getInputStream(ppm.getEntry("inf.xml"))) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			NamedNodeMap attributes = root.getAttributes();
			Properties properties = new Properties();
			for(int i = 0; i < attributes.getLength(); i++){
				properties.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
			}
			return properties;
		}
	}
}
