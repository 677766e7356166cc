/*
 * Holds a private key and its X.509 certificate chain for signing. extractFromKeystore loads a
 * keystore file, takes the key under one alias with the key password, checks that it is a private
 * key, and collects the alias's chain. Keystore and key errors reach the caller as
 * IllegalArgumentException with the cause attached.
 */
package com.android.tools.build.bundletool.model;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;
import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/** A private key and the certificate chain of its public key. */
@AutoValue
public abstract class SignerConfig {

  public abstract PrivateKey getPrivateKey();

  public abstract ImmutableList<X509Certificate> getCertificates();

  public static Builder builder() {
    return new AutoValue_SignerConfig.Builder();
  }

  /** Builder for {@link SignerConfig}. */
  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder setPrivateKey(PrivateKey privateKey);

    public abstract Builder setCertificates(ImmutableList<X509Certificate> certificates);

    public abstract SignerConfig build();
  }

  /** Reads the key of {@code keyAlias} and its certificate chain from a JKS or PKCS12 keystore. */
  public static SignerConfig extractFromKeystore(
      Path keystorePath, String keyAlias, char[] keystorePassword, char[] keyPassword) {
    try {
      // KeyStore.getInstance(File, char[]) works out the keystore type from the file's content, so
      // JKS and PKCS12 load without a type flag.
      KeyStore keystore = KeyStore.getInstance(keystorePath.toFile(), keystorePassword);
      // getKey returns null for an unknown alias, and null fails the instanceof check below, as
      // does a secret key.
      Key key = keystore.getKey(keyAlias, keyPassword);
      checkArgument(
          key instanceof PrivateKey,
          "No private key with alias '%s' in keystore '%s'.",
          keyAlias,
          keystorePath);
      return builder()
          .setPrivateKey((PrivateKey) key)
          .setCertificates(
              Arrays.stream(keystore.getCertificateChain(keyAlias))
                  .map(X509Certificate.class::cast)
                  .collect(ImmutableList.toImmutableList()))
          .build();
    } catch (IOException | GeneralSecurityException e) {
      // A wrong password, a missing file or an unreadable format all end up here; the
      // IllegalArgumentException thrown by checkArgument is not caught here and passes through
      // unchanged.
      throw new IllegalArgumentException(
          String.format("Unable to read keystore '%s': %s", keystorePath, e.getMessage()), e);
    }
  }
}
