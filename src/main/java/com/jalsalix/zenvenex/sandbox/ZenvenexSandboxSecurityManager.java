package com.jalsalix.zenvenex.sandbox;

import com.zenvenex.SecurityManagerImpl;

/**
 * The security manager for code checked in AGR's sandbox, which an assistant wrote.
 * 
 *
 */
public class ZenvenexSandboxSecurityManager extends SecurityManagerImpl {

	/**
	 * Keeps what stays inside the engine (script mode, include, eval of a string, reading the
	 * security properties, Java objects through aji) and denies everything that reaches outside it.
	 */
	public ZenvenexSandboxSecurityManager() {
		// ----- Instantiate --------------------------------------------------------------------------------
		props.put("securitymanager.instantiate", true);
		props.put("securitymanager.property.get", true);
		props.put("securitymanager.property.list", true);
		props.put("securitymanager.property.set", false);

		// ----- Zenvenex App Settings ----
		// Sandbox sessions are script mode, and the preamble includes fx and agr.
		props.put("zenvenex.script.mode.enable", true);
		props.put("zenvenex.app.loadjar", false);
		props.put("zenvenex.debugger.enable", false);

		// ----- Zenvenex Java Interface/Invocation -----------------------------------------------------------
		// Programs make and use Java objects (controls for agr.getPane(), FXGL's entityBuilder) and read static fields
		// (Color.RED, KeyCode.D, as the primer teaches); setting a static field stays closed.
		props.put("zenvenex.aji.static.invoke", true);
		props.put("zenvenex.aji.static.getmember", true);
		props.put("zenvenex.aji.static.setmember", false);
		props.put("zenvenex.aji.object.create", true);
		props.put("zenvenex.aji.invoke", true);
		props.put("zenvenex.aji.getmember", true);
		props.put("zenvenex.aji.setmember", true);

		// ----- OS, Java, Zenvenex and filesystem information ----------------------------------------------
		props.put("os.info.view", false);
		props.put("java.info.view", false);
		props.put("java.home.view", false);
		props.put("java.classpath.view", false);
		props.put("zenvenex.info.view", false);
		props.put("zenvenex.path.view", false);
		props.put("current.path.view", false);
		props.put("home.path.view", false);
		props.put("user.name.view", false);

		// ----- Reflection ----------------------------------------------------------------------------------
		props.put("reflect.eval.string", true);
		props.put("reflect.eval.file", false);
		props.put("reflect.include.module", true);

		// ----- Documentation -------------------------------------------------------------------------------
		props.put("aussomdoc.file.getJson", false);
		props.put("aussomdoc.class.getJson", true);
	}
}
