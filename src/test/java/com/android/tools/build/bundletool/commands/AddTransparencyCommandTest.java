/*
 * Builds a small bundle in a temporary folder and creates an RSA PKCS12 keystore with the JDK's
 * keytool before each test. The command is then run through fromFlags, as Main would run it. The
 * first test checks that the output keeps every entry, replaces the old signature, and holds a JWS
 * that verifies with its own certificate and lists the expected hashes in path order. The second
 * test checks how a non-zip bundle and a missing output flag are reported.
 */
package com.android.tools.build.bundletool.commands;

import static com.android.tools.build.bundletool.commands.AddTransparencyCommand.TRANSPARENCY_FILE_PATH;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.tools.build.bundletool.model.exceptions.BundleInvalidZipException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hashing;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.jose4j.json.JsonUtil;
import org.jose4j.jws.JsonWebSignature;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AddTransparencyCommandTest {

  /**
   * A manifest, an asset named classes.dex, two modules, two ABIs and a stale signature file
   * exercise the path patterns, the ordering and the replacement of the old signature.
   */
  private static final ImmutableMap<String, String> BUNDLE_ENTRIES =
      ImmutableMap.<String, String>builder()
          .put("base/manifest/AndroidManifest.xml", "manifest")
          .put("base/dex/classes.dex", "base dex")
          .put("base/assets/classes.dex", "an asset, not code")
          .put("feature/dex/classes.dex", "feature dex")
          .put("base/lib/arm64-v8a/libnative.so", "arm64 library")
          .put("base/lib/x86_64/libnative.so", "x86_64 library")
          .put(TRANSPARENCY_FILE_PATH, "an older signature")
          .buildOrThrow();

  @Rule public final TemporaryFolder tmp = new TemporaryFolder();

  private Path bundle;
  private Path output;
  private Path keystore;

  @Before
  public void setUp() throws Exception {
    bundle = tmp.getRoot().toPath().resolve("app.aab");
    output = tmp.getRoot().toPath().resolve("out.aab");
    keystore = tmp.getRoot().toPath().resolve("key.p12");
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(bundle))) {
      for (String name : BUNDLE_ENTRIES.keySet()) {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(BUNDLE_ENTRIES.get(name).getBytes(UTF_8));
      }
    }
    // keytool is taken from the running JDK. The store password and key password are both
    // "secret", so the tests pass only --ks-pass and rely on it being reused for the key.
    Process keytool =
        new ProcessBuilder(
                System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "key", "-dname", "CN=test", "-keystore", keystore.toString(),
                "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectErrorStream(true)
            .start();
    // Exit status 0 ensures the keystore exists before any test uses it.
    assertEquals(0, keytool.waitFor());
  }

  /**
   * Returns an unfinished builder so each test can add its own flags; reusing a name would make
   * buildOrThrow throw.
   */
  private ImmutableMap.Builder<String, String> keystoreFlags() {
    return ImmutableMap.<String, String>builder()
        .put("ks", keystore.toString())
        .put("ks-key-alias", "key");
  }

  @Test
  public void signsCodeFilesIntoCopyOfBundle() throws Exception {
    Path passwordFile = tmp.newFile("password").toPath();
    // The trailing newline checks that readPassword trims it; without trimming, the keystore would
    // not open.
    Files.writeString(passwordFile, "secret\n");

    AddTransparencyCommand.fromFlags(
            keystoreFlags()
                .put("bundle", bundle.toString())
                .put("output", output.toString())
                .put("ks-pass", "file:" + passwordFile)
                .buildOrThrow())
        .execute();

    try (ZipFile zip = new ZipFile(output.toFile())) {
      // Seven entries go in and seven come out: six copies plus a single new signature file in
      // place of the old one.
      assertEquals(BUNDLE_ENTRIES.size(), zip.size());
      for (String name : BUNDLE_ENTRIES.keySet()) {
        if (!name.equals(TRANSPARENCY_FILE_PATH)) {
          assertEquals(
              BUNDLE_ENTRIES.get(name),
              new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), UTF_8));
        }
      }
      JsonWebSignature jws = new JsonWebSignature();
      jws.setCompactSerialization(
          new String(
              zip.getInputStream(zip.getEntry(TRANSPARENCY_FILE_PATH)).readAllBytes(), UTF_8));
      // Verification uses the public key from the token's own chain, and the first certificate is
      // the signer's.
      X509Certificate certificate = jws.getCertificateChainHeaderValue().get(0);
      jws.setKey(certificate.getPublicKey());
      assertTrue(jws.verifySignature());
      assertEquals("RS256", jws.getAlgorithmHeaderValue());
      // The expected list is in path order, so "base/lib/…" comes after "base/dex/…" and
      // "feature/…" comes last. The asset and the manifest are absent.
      assertEquals(
          ImmutableMap.of(
              "codeRelatedFile",
              ImmutableList.of(
                  codeFile("base/dex/classes.dex", "DEX"),
                  codeFile("base/lib/arm64-v8a/libnative.so", "NATIVE_LIBRARY"),
                  codeFile("base/lib/x86_64/libnative.so", "NATIVE_LIBRARY"),
                  codeFile("feature/dex/classes.dex", "DEX"))),
          JsonUtil.parseJson(jws.getPayload()));
    }
  }

  private static ImmutableMap<String, String> codeFile(String path, String type) {
    return ImmutableMap.of(
        "path",
        path,
        "type",
        type,
        "sha256",
        Hashing.sha256().hashString(BUNDLE_ENTRIES.get(path), UTF_8).toString());
  }

  @Test
  public void reportsBadInputs() throws Exception {
    File notZip = tmp.newFile("not-a-bundle.txt");
    Files.writeString(notZip.toPath(), "not a zip");
    // The text file fails when it is opened as a zip, and the test checks that the original
    // ZipException is kept as the cause.
    BundleInvalidZipException invalidZip =
        assertThrows(
            BundleInvalidZipException.class,
            () ->
                AddTransparencyCommand.fromFlags(
                        keystoreFlags()
                            .put("bundle", notZip.toString())
                            .put("output", output.toString())
                            .put("ks-pass", "pass:secret")
                            .buildOrThrow())
                    .execute());
    assertTrue(invalidZip.getCause() instanceof ZipException);

    // fromFlags fails on its own, before execute, yet the keystore is still read first, so these
    // flags must be valid for the expected error to appear.
    IllegalStateException missingOutput =
        assertThrows(
            IllegalStateException.class,
            () ->
                AddTransparencyCommand.fromFlags(
                    keystoreFlags()
                        .put("bundle", bundle.toString())
                        .put("ks-pass", "pass:secret")
                        .buildOrThrow()));
    assertEquals("Missing required properties: outputPath", missingOutput.getMessage());
  }
}
