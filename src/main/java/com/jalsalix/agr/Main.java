package com.jalsalix.agr;

import com.jalsalix.agr.ui.AgrApp;

import javafx.application.Application;

/**
 * Entry point for the agr editor. Launches the JavaFX application.
 */
public final class Main {

  /**
   * Main entry point.
   *
   * @param args Command line arguments.
   */
  public static void main(String[] args) {
    // Blocks until the JavaFX application exits; the toolkit creates the AgrApp instance.
    Application.launch(AgrApp.class, args);
  }

}
