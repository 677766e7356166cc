/*
 * Immutable value holding an APK path together with its package name and version code.
 * Construction rejects a null path or package name, and equality, hashing and the string form all
 * derive from the three fields.
 */
package com.android.tools.build.bundletool.device;

import java.nio.file.Path;

final class AutoValue_MultiPackagesInstaller_InstallableApk extends MultiPackagesInstaller.InstallableApk {

  private final Path path;

  private final String packageName;

  private final long versionCode;

  AutoValue_MultiPackagesInstaller_InstallableApk(
      Path path,
      String packageName,
      long versionCode) {
    // Rejecting nulls here lets equals and hashCode call methods on path and packageName without
    // their own null checks.
    if (path == null) {
      throw new NullPointerException("Null path");
    }
    this.path = path;
    if (packageName == null) {
      throw new NullPointerException("Null packageName");
    }
    this.packageName = packageName;
    this.versionCode = versionCode;
  }

  @Override
  public Path getPath() {
    return path;
  }

  @Override
  public String getPackageName() {
    return packageName;
  }

  @Override
  public long getVersionCode() {
    return versionCode;
  }

  @Override
  public String toString() {
    return "InstallableApk{"
        + "path=" + path + ", "
        + "packageName=" + packageName + ", "
        + "versionCode=" + versionCode
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any InstallableApk implementation can compare equal, since the other side is read through
    // its getters, so equality depends on content rather than exact class.
    if (o instanceof MultiPackagesInstaller.InstallableApk) {
      MultiPackagesInstaller.InstallableApk that = (MultiPackagesInstaller.InstallableApk) o;
      return this.path.equals(that.getPath())
          && this.packageName.equals(that.getPackageName())
          && this.versionCode == that.getVersionCode();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= path.hashCode();
    h$ *= 1000003;
    h$ ^= packageName.hashCode();
    h$ *= 1000003;
    // XORing the high 32 bits into the low ones means both halves of the long affect the hash
    // before the compound assignment truncates it to int.
    h$ ^= (versionCode >>> 32) ^ versionCode;
    return h$;
  }

}
