/*
 * Grants the command-line application's permissions by filling the inherited props map with one
 * allow-or-deny flag per permission name, all set in this constructor.
 */
package com.jalsalix.zenvenex;

import com.zenvenex.SecurityManagerImpl;

/**
 * The security manager implementation for the command line Zenvenex application.
 * 
 *
 */
public class ZenvenexLangSecurityManager extends SecurityManagerImpl {

	/**
	 * The no-argument ZenvenexLang constructor installs this manager, so these flags apply to
	 * scripts run by AbldMain and to DapMain debug sessions.
	 */
	public ZenvenexLangSecurityManager() {
		// ----- Instantiate --------------------------------------------------------------------------------
		props.put("securitymanager.instantiate", true);
		props.put("securitymanager.property.get", true);
		props.put("securitymanager.property.list", true);
		// Reading and listing properties are allowed, but setting one is refused; this is the only
		// flag set to false here.
		props.put("securitymanager.property.set", false);

		// ----- Zenvenex App Settings ----
		props.put("zenvenex.app.loadjar", true);
		props.put("zenvenex.script.mode.enable", true);
		// DapMain attaches a debugger to engines built with this manager, so this flag is on for
		// those sessions.
		props.put("zenvenex.debugger.enable", true);

		// ----- Zenvenex Java Interface/Invocation -----------------------------------------------------------
		props.put("zenvenex.aji.static.invoke", true);
		props.put("zenvenex.aji.static.getmember", true);
		props.put("zenvenex.aji.static.setmember", true);
		props.put("zenvenex.aji.object.create", true);
		props.put("zenvenex.aji.invoke", true);
		props.put("zenvenex.aji.getmember", true);
		props.put("zenvenex.aji.setmember", true);

		// ----- OS Class Info ------------------------------------------------------------------------------
		props.put("os.info.view", true);

		// ----- Java Class Info ----------------------------------------------------------------------------
		props.put("java.info.view", true);
		props.put("java.home.view", true);
		props.put("java.classpath.view", true);

		// ----- Zenvenex Class Info --------------------------------------------------------------------------
		props.put("zenvenex.info.view", true);
		props.put("zenvenex.path.view", true);

		// ----- Filesystem information ---------------------------------------------------------------------
		props.put("current.path.view", true);
		props.put("home.path.view", true);
		props.put("user.name.view", true);
		
		// ----- Reflection ----------------------------------------------------------------------------------
		props.put("reflect.eval.string", true);
		// Evaluating source strings and files and including modules at runtime are all allowed
		// alongside string evaluation.
		props.put("reflect.eval.file", true);
		props.put("reflect.include.module", true);
		
		// ----- Documentation -------------------------------------------------------------------------------
		props.put("aussomdoc.file.getJson", true);
		props.put("aussomdoc.class.getJson", true);
	}
}
