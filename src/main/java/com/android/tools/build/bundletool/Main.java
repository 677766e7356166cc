/*
 * Checks that the first argument is add-transparency, turns every later argument into a flag map,
 * and runs the command built from that map. Usage and input errors are printed to standard error
 * and end the process with exit status 1.
 */
package com.android.tools.build.bundletool;

import static com.google.common.base.Preconditions.checkArgument;

import com.android.tools.build.bundletool.commands.AddTransparencyCommand;
import com.android.tools.build.bundletool.model.exceptions.ValidationException;
import com.google.common.collect.ImmutableMap;

/** Starts the command named by the first argument, with the "--name=value" flags that follow. */
public final class Main {

  private static final String USAGE =
      "Usage: java -jar app-bundle-tool.jar add-transparency --bundle=<in.aab> --output=<out.aab>"
          + " --ks=<keystore> --ks-key-alias=<alias> --ks-pass=pass:<password>|file:<path>"
          + " [--key-pass=pass:<password>|file:<path>]";

  public static void main(String[] args) {
    if (args.length == 0 || !args[0].equals("add-transparency")) {
      System.err.println(USAGE);
      System.exit(1);
    }
    try {
      AddTransparencyCommand.fromFlags(parseFlags(args)).execute();
    } catch (ValidationException | IllegalArgumentException | IllegalStateException e) {
      System.err.println("Error: " + e.getMessage());
      System.exit(1);
    }
  }

  private static ImmutableMap<String, String> parseFlags(String[] args) {
    ImmutableMap.Builder<String, String> flags = ImmutableMap.builder();
    // Parsing starts at index 1 to skip the command name, and each argument is split at its first
    // '=', so a value may itself contain '=': "--ks-pass=pass:a=b" maps ks-pass to "pass:a=b".
    for (int i = 1; i < args.length; i++) {
      int equals = args[i].indexOf('=');
      // equals > 2 requires a non-empty name, so "--=x" is rejected, while "--output=" is accepted
      // with an empty value.
      checkArgument(
          args[i].startsWith("--") && equals > 2,
          "Flags must be written --name=value: %s",
          args[i]);
      flags.put(args[i].substring(2, equals), args[i].substring(equals + 1));
    }
    // A flag given twice makes buildOrThrow throw IllegalArgumentException, which main reports
    // like any other input error.
    return flags.buildOrThrow();
  }
}
