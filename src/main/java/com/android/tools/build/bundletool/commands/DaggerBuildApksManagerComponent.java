/*
 * Wires a BuildApksManager from five inputs given to its builder: a temp directory, the
 * BuildApksCommand, the AppBundle, a ZipReader and a bundle-compression flag. The constructor
 * stores the inputs and runs initialize(), which builds a graph of Dagger providers. Values
 * derived from the bundle or the command are wrapped in DoubleCheck, so each is computed once per
 * component and shared from then on. The private get* helpers construct new serializers,
 * generators and shard helpers on every call. create() pulls all of these together into one
 * manager.
 */
package com.android.tools.build.bundletool.commands;

import com.android.bundle.Config;
import com.android.bundle.Devices;
import com.android.tools.build.bundletool.androidtools.Aapt2Command;
import com.android.tools.build.bundletool.io.ApkPathManager_Factory;
import com.android.tools.build.bundletool.io.ApkSerializerHelper;
import com.android.tools.build.bundletool.io.ApkSerializerManager;
import com.android.tools.build.bundletool.io.ApkSerializerModule_ProvideApkSerializerHelperFactory;
import com.android.tools.build.bundletool.io.ApkSigner_Factory;
import com.android.tools.build.bundletool.io.ApkzlibApkSerializerHelper_Factory;
import com.android.tools.build.bundletool.io.SplitApkSerializer;
import com.android.tools.build.bundletool.io.StandaloneApkSerializer;
import com.android.tools.build.bundletool.io.TempDirectory;
import com.android.tools.build.bundletool.io.ZipFlingerApkSerializerHelper_Factory;
import com.android.tools.build.bundletool.io.ZipReader;
import com.android.tools.build.bundletool.mergers.D8DexMerger_Factory;
import com.android.tools.build.bundletool.mergers.ModuleSplitsToShardMerger;
import com.android.tools.build.bundletool.model.ApkListener;
import com.android.tools.build.bundletool.model.ApkModifier;
import com.android.tools.build.bundletool.model.AppBundle;
import com.android.tools.build.bundletool.model.BundleMetadata;
import com.android.tools.build.bundletool.model.SigningConfiguration;
import com.android.tools.build.bundletool.model.SourceStamp;
import com.android.tools.build.bundletool.model.version.Version;
import com.android.tools.build.bundletool.optimizations.ApkOptimizations;
import com.android.tools.build.bundletool.optimizations.OptimizationsMerger_Factory;
import com.android.tools.build.bundletool.shards.BundleModule64BitNativeLibrariesRemover;
import com.android.tools.build.bundletool.shards.ModuleSplitterForShards;
import com.android.tools.build.bundletool.shards.ShardedApksFacade;
import com.android.tools.build.bundletool.shards.Sharder;
import com.android.tools.build.bundletool.shards.StandaloneApexApksGenerator;
import com.android.tools.build.bundletool.shards.StandaloneApksGenerator;
import com.android.tools.build.bundletool.shards.SystemApksGenerator;
import com.android.tools.build.bundletool.splitters.SplitApksGenerator;
import com.android.tools.build.bundletool.splitters.VariantGenerator_Factory;
import com.google.common.util.concurrent.ListeningExecutorService;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import java.util.Optional;

import javax.inject.Provider;

public final class DaggerBuildApksManagerComponent implements BuildApksManagerComponent {
  /**
   * These three inputs are kept as plain fields because create() and the helper methods pass them
   * directly, without going through a provider.
   */
  private final AppBundle setAppBundle;

  private final BuildApksCommand setBuildApksCommand;

  private final TempDirectory setTempDirectory;

  private Provider<AppBundle> setAppBundleProvider;

  private Provider<Config.BundleConfig> provideBundleConfigProvider;

  private Provider<Version> provideBundletoolVersionProvider;

  private Provider<BuildApksCommand> setBuildApksCommandProvider;

  private Provider<Optional<Devices.DeviceSpec>> provideDeviceSpecProvider;

  private Provider<ZipReader> setZipReaderProvider;

  private Provider<TempDirectory> setTempDirectoryProvider;

  private Provider<Aapt2Command> provideAapt2CommandProvider;

  private Provider<Optional<SigningConfiguration>> provideApkSigningConfigurationProvider;

  private Provider<Optional<SigningConfiguration>> provideStampSigningConfigurationProvider;

  /**
   * This field and the two helper-provider fields below use the raw Provider type; they are only
   * handed on to other factories and never read here with get().
   */
  private Provider apkSignerProvider;

  private Provider<Boolean> setUseBundleCompressionProvider;

  private Provider zipFlingerApkSerializerHelperProvider;

  private Provider apkzlibApkSerializerHelperProvider;

  private Provider<Optional<ApkListener>> provideApkListenerProvider;

  private Provider<Optional<ApkModifier>> provideApkModifierProvider;

  private Provider<ListeningExecutorService> provideExecutorServiceProvider;

  private Provider<Optional<Integer>> provideFirstVariantNumberProvider;

  private Provider<Boolean> provideVerboseProvider;

  private Provider<ApkOptimizations> provideApkOptimizationsProvider;

  private Provider<Optional<SourceStamp>> provideStampSourceProvider;

  private Provider<BundleMetadata> provideBundleMetadataProvider;

  private Provider<BuildApksCommand.ApkBuildMode> provideApkBuildModeProvider;

  /**
   * Only the temp directory, command and bundle are stored as fields; the zip reader and
   * compression flag reach the rest of the code solely through the providers that initialize()
   * builds from them.
   */
  private DaggerBuildApksManagerComponent(
      TempDirectory setTempDirectoryParam,
      BuildApksCommand setBuildApksCommandParam,
      AppBundle setAppBundleParam,
      ZipReader setZipReaderParam,
      Boolean setUseBundleCompressionParam) {
    this.setAppBundle = setAppBundleParam;
    this.setBuildApksCommand = setBuildApksCommandParam;
    this.setTempDirectory = setTempDirectoryParam;
    initialize(
        setTempDirectoryParam,
        setBuildApksCommandParam,
        setAppBundleParam,
        setZipReaderParam,
        setUseBundleCompressionParam);
  }

  public static BuildApksManagerComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Both helper providers are passed unopened, so neither helper is built here; the module method
   * gets the command and chooses which provider to read from.
   */
  private ApkSerializerHelper getApkSerializerHelper() {
    return ApkSerializerModule_ProvideApkSerializerHelperFactory.provideApkSerializerHelper(
        setBuildApksCommand,
        zipFlingerApkSerializerHelperProvider,
        apkzlibApkSerializerHelperProvider);
  }

  /**
   * Each call builds a fresh serializer around a fresh helper lookup, so the split and standalone
   * serializers used by create() do not share a helper instance.
   */
  private SplitApkSerializer getSplitApkSerializer() {
    return new SplitApkSerializer(getApkSerializerHelper());
  }

  private StandaloneApkSerializer getStandaloneApkSerializer() {
    return new StandaloneApkSerializer(getApkSerializerHelper());
  }

  /**
   * The listener, modifier, executor, first variant number, verbose flag and optimizations come
   * from memoized providers, so every manager created by this component sees the same values; the
   * path manager is new for each call.
   */
  private ApkSerializerManager getApkSerializerManager() {
    return new ApkSerializerManager(
        setAppBundle,
        provideApkListenerProvider.get(),
        provideApkModifierProvider.get(),
        provideExecutorServiceProvider.get(),
        provideFirstVariantNumberProvider.get(),
        provideVerboseProvider.get(),
        ApkPathManager_Factory.newInstance(),
        provideApkOptimizationsProvider.get());
  }

  private SplitApksGenerator getSplitApksGenerator() {
    return new SplitApksGenerator(
        provideBundletoolVersionProvider.get(),
        provideStampSourceProvider.get(),
        VariantGenerator_Factory.newInstance(),
        provideBundleMetadataProvider.get());
  }

  /**
   * The standalone, APEX and system generators each call this helper separately, so each gets its
   * own splitter; the version, bundle config and device spec it receives are shared memoized
   * values.
   */
  private ModuleSplitterForShards getModuleSplitterForShards() {
    return new ModuleSplitterForShards(
        provideBundletoolVersionProvider.get(),
        provideBundleConfigProvider.get(),
        provideDeviceSpecProvider.get());
  }

  private Sharder getSharder() {
    return new Sharder(provideDeviceSpecProvider.get());
  }

  /**
   * The merger works on the bundle and temp directory passed in directly, together with a new D8
   * dex merger for each call.
   */
  private ModuleSplitsToShardMerger getModuleSplitsToShardMerger() {
    return new ModuleSplitsToShardMerger(
        provideBundletoolVersionProvider.get(),
        setTempDirectory,
        D8DexMerger_Factory.newInstance(),
        setAppBundle);
  }

  private StandaloneApksGenerator getStandaloneApksGenerator() {
    return new StandaloneApksGenerator(
        provideStampSourceProvider.get(),
        getModuleSplitterForShards(),
        getSharder(),
        getModuleSplitsToShardMerger(),
        provideBundleMetadataProvider.get());
  }

  private StandaloneApexApksGenerator getStandaloneApexApksGenerator() {
    return new StandaloneApexApksGenerator(
        getModuleSplitterForShards(), getModuleSplitsToShardMerger());
  }

  private SystemApksGenerator getSystemApksGenerator() {
    return new SystemApksGenerator(
        getModuleSplitterForShards(),
        getSharder(),
        getModuleSplitsToShardMerger(),
        provideDeviceSpecProvider.get(),
        provideBundleMetadataProvider.get());
  }

  /**
   * Building the facade constructs all three generators eagerly, and with them three module
   * splitters, two sharders and three shard mergers, even though the build mode passed in is also
   * part of the facade.
   */
  private ShardedApksFacade getShardedApksFacade() {
    return new ShardedApksFacade(
        getStandaloneApksGenerator(),
        getStandaloneApexApksGenerator(),
        getSystemApksGenerator(),
        new BundleModule64BitNativeLibrariesRemover(),
        provideBundleConfigProvider.get(),
        provideApkBuildModeProvider.get());
  }

  /**
   * Order matters: each factory captures the current value of the provider fields it is given, so
   * a provider must be assigned before anything that depends on it. For example, the bundle-config
   * provider is set before the bundletool-version provider that reads it. Swapping those lines
   * would pass null into the version factory.
   */
  private void initialize(
      final TempDirectory setTempDirectoryParam,
      final BuildApksCommand setBuildApksCommandParam,
      final AppBundle setAppBundleParam,
      final ZipReader setZipReaderParam,
      final Boolean setUseBundleCompressionParam) {
    // InstanceFactory always returns the given object; each DoubleCheck.provider wrapper below
    // runs its factory on the first get() and returns that same result afterwards.
    this.setAppBundleProvider = InstanceFactory.create(setAppBundleParam);
    this.provideBundleConfigProvider =
        DoubleCheck.provider(AppBundleModule_ProvideBundleConfigFactory.create(setAppBundleProvider));
    this.provideBundletoolVersionProvider =
        DoubleCheck.provider(
            BundleConfigModule_ProvideBundletoolVersionFactory.create(provideBundleConfigProvider));
    this.setBuildApksCommandProvider = InstanceFactory.create(setBuildApksCommandParam);
    // The device spec is taken from the command; it feeds the shard splitter, the sharder, the
    // system generator and create().
    this.provideDeviceSpecProvider =
        DoubleCheck.provider(BuildApksModule_ProvideDeviceSpecFactory.create(setBuildApksCommandProvider));
    this.setZipReaderProvider = InstanceFactory.create(setZipReaderParam);
    this.setTempDirectoryProvider = InstanceFactory.create(setTempDirectoryParam);
    this.provideAapt2CommandProvider =
        DoubleCheck.provider(
            BundletoolModule_ProvideAapt2CommandFactory.create(
                setBuildApksCommandProvider, setTempDirectoryProvider));
    this.provideApkSigningConfigurationProvider =
        DoubleCheck.provider(
            BuildApksModule_ProvideApkSigningConfigurationFactory.create(setBuildApksCommandProvider));
    this.provideStampSigningConfigurationProvider =
        DoubleCheck.provider(
            BuildApksModule_ProvideStampSigningConfigurationFactory.create(
                setBuildApksCommandProvider));
    // The signer provider is not wrapped in DoubleCheck, so it is not memoized here; it depends on
    // both signing configurations, the version and the temp directory.
    this.apkSignerProvider =
        ApkSigner_Factory.create(
            provideApkSigningConfigurationProvider,
            provideStampSigningConfigurationProvider,
            provideBundletoolVersionProvider,
            setTempDirectoryProvider);
    // The compression flag is consumed only by the ZipFlinger helper; the apkzlib helper below is
    // not given it.
    this.setUseBundleCompressionProvider = InstanceFactory.create(setUseBundleCompressionParam);
    this.zipFlingerApkSerializerHelperProvider =
        ZipFlingerApkSerializerHelper_Factory.create(
            setZipReaderProvider,
            provideBundleConfigProvider,
            provideAapt2CommandProvider,
            provideBundletoolVersionProvider,
            apkSignerProvider,
            setUseBundleCompressionProvider);
    this.apkzlibApkSerializerHelperProvider =
        ApkzlibApkSerializerHelper_Factory.create(
            provideAapt2CommandProvider,
            provideBundletoolVersionProvider,
            provideBundleConfigProvider,
            apkSignerProvider);
    this.provideApkListenerProvider =
        DoubleCheck.provider(BuildApksModule_ProvideApkListenerFactory.create(setBuildApksCommandProvider));
    this.provideApkModifierProvider =
        DoubleCheck.provider(BuildApksModule_ProvideApkModifierFactory.create(setBuildApksCommandProvider));
    this.provideExecutorServiceProvider =
        DoubleCheck.provider(
            BuildApksModule_ProvideExecutorServiceFactory.create(setBuildApksCommandProvider));
    this.provideFirstVariantNumberProvider =
        DoubleCheck.provider(
            BuildApksModule_ProvideFirstVariantNumberFactory.create(setBuildApksCommandProvider));
    this.provideVerboseProvider =
        DoubleCheck.provider(BuildApksModule_ProvideVerboseFactory.create(setBuildApksCommandProvider));
    // The optimizations combine the bundle config with the command through an optimizations merger
    // factory. They are memoized, so the serializer manager and the BuildApksManager receive the
    // same instance.
    this.provideApkOptimizationsProvider =
        DoubleCheck.provider(
            BuildApksModule_ProvideApkOptimizationsFactory.create(
                provideBundleConfigProvider,
                setBuildApksCommandProvider,
                OptimizationsMerger_Factory.create()));
    this.provideStampSourceProvider =
        DoubleCheck.provider(
            BuildApksModule_ProvideStampSourceFactory.create(setBuildApksCommandProvider));
    this.provideBundleMetadataProvider =
        DoubleCheck.provider(AppBundleModule_ProvideBundleMetadataFactory.create(setAppBundleProvider));
    this.provideApkBuildModeProvider =
        DoubleCheck.provider(BuildApksModule_ProvideApkBuildModeFactory.create(setBuildApksCommandProvider));
  }

  /**
   * Each call returns a new manager with fresh serializers and generators, while memoized values
   * such as the version, device spec and optimizations are shared with earlier calls on the same
   * component.
   */
  @Override
  public BuildApksManager create() {
    return new BuildApksManager(
        setAppBundle,
        setBuildApksCommand,
        provideBundletoolVersionProvider.get(),
        provideDeviceSpecProvider.get(),
        setTempDirectory,
        getSplitApkSerializer(),
        getStandaloneApkSerializer(),
        getApkSerializerManager(),
        getSplitApksGenerator(),
        getShardedApksFacade(),
        provideApkOptimizationsProvider.get());
  }

  /**
   * Every setter rejects null right away; build() then verifies that all five setters were called
   * before the component is constructed.
   */
  private static final class Builder implements BuildApksManagerComponent.Builder {
    private TempDirectory setTempDirectory;

    private BuildApksCommand setBuildApksCommand;

    private AppBundle setAppBundle;

    private ZipReader setZipReader;

    private Boolean setUseBundleCompression;

    private Builder() {}

    @Override
    public Builder setTempDirectory(TempDirectory tempDirectory) {
      this.setTempDirectory = Preconditions.checkNotNull(tempDirectory);
      return this;
    }

    @Override
    public Builder setBuildApksCommand(BuildApksCommand command) {
      this.setBuildApksCommand = Preconditions.checkNotNull(command);
      return this;
    }

    @Override
    public Builder setAppBundle(AppBundle appBundle) {
      this.setAppBundle = Preconditions.checkNotNull(appBundle);
      return this;
    }

    @Override
    public Builder setZipReader(ZipReader zipReader) {
      this.setZipReader = Preconditions.checkNotNull(zipReader);
      return this;
    }

    /**
     * The primitive argument is autoboxed, so the null check cannot fail here; the field still
     * starts null, which lets build() detect that this setter was never called.
     */
    @Override
    public Builder setUseBundleCompression(boolean useBundleCompression) {
      this.setUseBundleCompression = Preconditions.checkNotNull(useBundleCompression);
      return this;
    }

    /**
     * Checks the five inputs in a fixed order and throws at the first one never set, naming its
     * type, so no component is created with missing inputs.
     */
    @Override
    public BuildApksManagerComponent build() {
      Preconditions.checkBuilderRequirement(setTempDirectory, TempDirectory.class);
      Preconditions.checkBuilderRequirement(setBuildApksCommand, BuildApksCommand.class);
      Preconditions.checkBuilderRequirement(setAppBundle, AppBundle.class);
      Preconditions.checkBuilderRequirement(setZipReader, ZipReader.class);
      Preconditions.checkBuilderRequirement(setUseBundleCompression, Boolean.class);
      return new DaggerBuildApksManagerComponent(
          setTempDirectory,
          setBuildApksCommand,
          setAppBundle,
          setZipReader,
          setUseBundleCompression);
    }
  }
}
