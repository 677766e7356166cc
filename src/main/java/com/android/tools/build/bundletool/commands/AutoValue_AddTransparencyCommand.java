/*
 * Immutable value object holding the three inputs of an AddTransparencyCommand: the bundle path,
 * the output path and the signer config. Equality and hashing are based on those three values. A
 * nested builder rejects null in each setter, and build() reports every property that was never
 * set in a single exception.
 */
package com.android.tools.build.bundletool.commands;

import com.android.tools.build.bundletool.model.SignerConfig;

import java.nio.file.Path;

final class AutoValue_AddTransparencyCommand extends AddTransparencyCommand {

  private final Path bundlePath;
  private final Path outputPath;
  private final SignerConfig signerConfig;

  /**
   * Only Builder.build() calls this, and only after checking that none of the three values is
   * null, so equals and hashCode can dereference the fields without null checks.
   */
  private AutoValue_AddTransparencyCommand(
      Path bundlePath,
      Path outputPath,
      SignerConfig signerConfig) {
    this.bundlePath = bundlePath;
    this.outputPath = outputPath;
    this.signerConfig = signerConfig;
  }

  @Override
  public Path getBundlePath() {
    return bundlePath;
  }

  @Override
  public Path getOutputPath() {
    return outputPath;
  }

  @Override
  public SignerConfig getSignerConfig() {
    return signerConfig;
  }

  @Override
  public String toString() {
    return "AddTransparencyCommand{"
        + "bundlePath=" + bundlePath + ", "
        + "outputPath=" + outputPath + ", "
        + "signerConfig=" + signerConfig
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The check accepts any AddTransparencyCommand and reads the other side through its getters,
    // so an instance of another subclass with equal values also compares equal.
    if (o instanceof AddTransparencyCommand) {
      AddTransparencyCommand that = (AddTransparencyCommand) o;
      return this.bundlePath.equals(that.getBundlePath())
          && this.outputPath.equals(that.getOutputPath())
          && this.signerConfig.equals(that.getSignerConfig());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the fields in declaration order, multiplying by 1000003 before each XOR, with silent
    // int overflow: h = ((1000003 ^ hash(bundlePath)) * 1000003 ^ hash(outputPath)) * 1000003 ^
    // hash(signerConfig); reordering these steps would change every hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= bundlePath.hashCode();
    h$ *= 1000003;
    h$ ^= outputPath.hashCode();
    h$ *= 1000003;
    h$ ^= signerConfig.hashCode();
    return h$;
  }

  static final class Builder extends AddTransparencyCommand.Builder {
    private Path bundlePath;
    private Path outputPath;
    private SignerConfig signerConfig;
    @Override
    public AddTransparencyCommand.Builder setBundlePath(Path bundlePath) {
      if (bundlePath == null) {
        throw new NullPointerException("Null bundlePath");
      }
      this.bundlePath = bundlePath;
      return this;
    }
    @Override
    public AddTransparencyCommand.Builder setOutputPath(Path outputPath) {
      if (outputPath == null) {
        throw new NullPointerException("Null outputPath");
      }
      this.outputPath = outputPath;
      return this;
    }
    @Override
    public AddTransparencyCommand.Builder setSignerConfig(SignerConfig signerConfig) {
      if (signerConfig == null) {
        throw new NullPointerException("Null signerConfig");
      }
      this.signerConfig = signerConfig;
      return this;
    }
    @Override
    public AddTransparencyCommand build() {
      // Collects the names of all unset properties so one exception lists them together; for
      // example, with only bundlePath set the message is "Missing required properties: outputPath
      // signerConfig".
      String missing = "";
      if (bundlePath == null) {
        missing += " bundlePath";
      }
      if (outputPath == null) {
        missing += " outputPath";
      }
      if (signerConfig == null) {
        missing += " signerConfig";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AddTransparencyCommand(
          bundlePath,
          outputPath,
          signerConfig);
    }
  }

}
