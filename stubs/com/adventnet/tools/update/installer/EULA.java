// Stand-in for the update manager's EULA of a ppm: how it stands against the installed EULA, and
// where its text was extracted.
package com.adventnet.tools.update.installer;

import java.nio.file.Path;

public class EULA
{
	public enum Constant
	{
		EULA01("The patch carries an EULA that is new to this installation."),
		EULA02("The patch carries the EULA this installation already has."),
		EULA03("The patch carries an EULA that differs from this installation's EULA.");

		private final String message;

		Constant(String message)
		{
			this.message = message;
		}

		public String getCode(){
			return name();
		}

		public String getMessage(){
			return message;
		}
	}

	private final Constant constant;
	private final Path path;

	EULA(Constant constant, Path path)
	{
		this.constant = constant;
		this.path = path;
	}

	public Constant getEULAConstant(){
		return constant;
	}

	public Path getEULAPath(){
		return path;
	}
}
