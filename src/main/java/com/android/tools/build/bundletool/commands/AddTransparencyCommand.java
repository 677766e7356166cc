/*
 * Copies an app bundle zip and adds a signed list of its code files. fromFlags turns the parsed
 * flags into the bundle path, the output path and a SignerConfig read from a keystore. execute
 * then selects the dex and native library entries by path pattern, hashes each with SHA-256, and
 * builds a JSON payload sorted by path. It signs that payload as an RS256 compact JWS that carries
 * the certificate chain. Finally it writes every other entry of the bundle to the output zip,
 * followed by the new signature file.
 */
package com.android.tools.build.bundletool.commands;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.ImmutableList.toImmutableList;

import com.android.tools.build.bundletool.model.SignerConfig;
import com.android.tools.build.bundletool.model.exceptions.BundleInvalidZipException;
import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hashing;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.jose4j.json.JsonUtil;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

/** Signs the SHA-256 of a bundle's code files and adds the signature to a copy of the bundle. */
public abstract class AddTransparencyCommand {

  /**
   * Any entry with this name already in the bundle is left out of the copy and written anew, so
   * the output holds exactly one.
   */
  static final String TRANSPARENCY_FILE_PATH =
      "BUNDLE-METADATA/com.android.tools.build.bundletool/code_transparency_signed.jwt";

  /**
   * matches() needs the whole name to fit, so "base/dex/classes.dex" is code, but
   * "base/assets/classes.dex" and "base/dex/sub/a.dex" are not.
   */
  private static final Pattern DEX_PATH = Pattern.compile("[^/]+/dex/[^/]+\\.dex");
  /**
   * Module, "lib", one ABI directory, then the library: "base/lib/x86_64/libnative.so" matches,
   * and a file directly under lib does not.
   */
  private static final Pattern NATIVE_LIBRARY_PATH = Pattern.compile("[^/]+/lib/[^/]+/[^/]+\\.so");

  public abstract Path getBundlePath();

  public abstract Path getOutputPath();

  public abstract SignerConfig getSignerConfig();

  public static Builder builder() {
    return new AutoValue_AddTransparencyCommand.Builder();
  }

  /** Builder for {@link AddTransparencyCommand}. */
  public abstract static class Builder {
    public abstract Builder setBundlePath(Path bundlePath);

    public abstract Builder setOutputPath(Path outputPath);

    public abstract Builder setSignerConfig(SignerConfig signerConfig);

    public abstract AddTransparencyCommand build();
  }

  /** Reads the command from its flags, each keyed by its name without the leading "--". */
  public static AddTransparencyCommand fromFlags(ImmutableMap<String, String> flags) {
    Builder builder = builder();
    // Bundle and output are optional at this point; the test expects build() to throw
    // IllegalStateException naming outputPath when --output is absent.
    if (flags.containsKey("bundle")) {
      builder.setBundlePath(Paths.get(flags.get("bundle")));
    }
    if (flags.containsKey("output")) {
      builder.setOutputPath(Paths.get(flags.get("output")));
    }
    // The keystore password is read first and reused as the key password when --key-pass is
    // absent. Keystore problems are therefore reported before a missing bundle or output path,
    // because build() runs only after the keystore has been read.
    char[] keystorePassword = readPassword(requiredFlag(flags, "ks-pass"));
    return builder
        .setSignerConfig(
            SignerConfig.extractFromKeystore(
                Paths.get(requiredFlag(flags, "ks")),
                requiredFlag(flags, "ks-key-alias"),
                keystorePassword,
                flags.containsKey("key-pass")
                    ? readPassword(flags.get("key-pass"))
                    : keystorePassword))
        .build();
  }

  /**
   * A missing flag becomes IllegalArgumentException, which Main catches and prints.
   */
  private static String requiredFlag(ImmutableMap<String, String> flags, String name) {
    checkArgument(flags.containsKey(name), "Missing required flag --%s.", name);
    return flags.get(name);
  }

  /** Reads a password written "pass:<password>" or "file:<path of a file holding it>". */
  private static char[] readPassword(String value) {
    // The remainder is used verbatim: "pass:secret" gives "secret", and "pass:" gives an empty
    // password.
    if (value.startsWith("pass:")) {
      return value.substring("pass:".length()).toCharArray();
    }
    checkArgument(
        value.startsWith("file:"),
        "Passwords must start with 'pass:' or 'file:', got '%s'.",
        value);
    Path passwordFile = Paths.get(value.substring("file:".length()));
    try {
      String content = Files.readString(passwordFile, StandardCharsets.UTF_8);
      // Only trailing CR and LF are removed, so "secret\r\n" gives "secret", while spaces and
      // leading characters are kept.
      return CharMatcher.anyOf("\r\n").trimTrailingFrom(content).toCharArray();
    } catch (IOException e) {
      throw new IllegalArgumentException("Unable to read password file '" + passwordFile + "'.", e);
    }
  }

  public void execute() {
    // The signature is computed before the output stream is opened, so a failure while reading or
    // signing never creates or truncates the output file.
    try (ZipFile bundle = new ZipFile(getBundlePath().toFile())) {
      String jws = sign(codeFilesJson(bundle));
      try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(getOutputPath()))) {
        for (ZipEntry entry : Collections.list(bundle.entries())) {
          // Skipping the old signature file avoids a second entry with the same name, which
          // ZipOutputStream would reject with a ZipException.
          if (!entry.getName().equals(TRANSPARENCY_FILE_PATH)) {
            // Only the name is carried over; the content is decompressed from the bundle and
            // compressed again with the stream's defaults.
            output.putNextEntry(new ZipEntry(entry.getName()));
            try (InputStream content = bundle.getInputStream(entry)) {
              content.transferTo(output);
            }
          }
        }
        output.putNextEntry(new ZipEntry(TRANSPARENCY_FILE_PATH));
        output.write(jws.getBytes(StandardCharsets.UTF_8));
      }
    } catch (ZipException e) {
      throw new BundleInvalidZipException(e);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Lists the path, type and SHA-256 of each dex file and native library, ordered by path. */
  private static String codeFilesJson(ZipFile bundle) throws IOException {
    // Sorting by name makes the payload independent of the entry order in the zip.
    ImmutableList<ZipEntry> codeEntries =
        bundle.stream()
            .filter(entry -> codeFileType(entry.getName()) != null)
            .sorted(Comparator.comparing(ZipEntry::getName))
            .collect(toImmutableList());
    ImmutableList.Builder<ImmutableMap<String, String>> codeFiles = ImmutableList.builder();
    for (ZipEntry entry : codeEntries) {
      try (InputStream content = bundle.getInputStream(entry)) {
        codeFiles.add(
            ImmutableMap.of(
                "path",
                entry.getName(),
                "type",
                codeFileType(entry.getName()),
                "sha256",
                Hashing.sha256().hashBytes(content.readAllBytes()).toString()));
      }
    }
    // Produces {"codeRelatedFile":[{"path":…,"type":…,"sha256":…},…]}, with an empty list when the
    // bundle has no code files.
    return JsonUtil.toJson(ImmutableMap.of("codeRelatedFile", codeFiles.build()));
  }

  /**
   * Returns null for anything that is not code; callers rely on that null to filter entries.
   */
  private static String codeFileType(String path) {
    if (DEX_PATH.matcher(path).matches()) {
      return "DEX";
    }
    return NATIVE_LIBRARY_PATH.matcher(path).matches() ? "NATIVE_LIBRARY" : null;
  }

  private String sign(String payload) {
    JsonWebSignature jws = new JsonWebSignature();
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    // The x5c header lets a verifier take the public key from the token itself, as the test does
    // with the first certificate.
    jws.setCertificateChainHeaderValue(
        getSignerConfig().getCertificates().toArray(new X509Certificate[0]));
    jws.setKey(getSignerConfig().getPrivateKey());
    jws.setPayload(payload);
    try {
      return jws.getCompactSerialization();
    } catch (JoseException e) {
      // Signing errors become unchecked, so execute declares no checked exceptions, and Main
      // reports them as input errors.
      throw new IllegalStateException("Unable to sign the code transparency file.", e);
    }
  }
}
