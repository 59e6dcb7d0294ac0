/*
 * Runs the configuration service inside the application context against a DaemonTestServer started
 * fresh for every test, so each request the service sends can be read back as JSON and each answer
 * comes from that server. Setup empties the backup, share and scheduler repositories and clears
 * the migration flag, so the startup check migrates again in any test. The test also subscribes
 * itself to the async event bus to collect config change events. Tests cover sending whole
 * configs, the network, SSH, backup, SMB and timezone sections, the one-time startup migration,
 * and reading config.yml from a folder through a service built by hand.
 */
package cylelor.logic.service.cubeos;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;

import cylelor.IntegrationTest;
import cylelor.cubeconfig.CubeOSConfiguration;
import cylelor.eventbus.CubeOSConfigChangedEvent;
import cylelor.logic.service.export.gdt.GDTProperties;
import cylelor.logic.tools.cubeos.CubeOSRequestHandler;
import cylelor.logic.tools.cubeos.configs.BackupConfig;
import cylelor.logic.tools.cubeos.configs.CubeOSConfig;
import cylelor.logic.tools.cubeos.configs.CubeOSConfigResponse;
import cylelor.logic.tools.cubeos.configs.LANConfig;
import cylelor.logic.tools.cubeos.configs.SMBConfig;
import cylelor.logic.tools.cubeos.configs.SSHConfig;
import cylelor.logic.tools.cubeos.configs.SingleBackupConfiguration;
import cylelor.logic.tools.cubeos.configs.TimezoneConfig;
import cylelor.logic.tools.cubeos.configs.WirelessLANConfig;
import cylelor.model.backupdata.BackupShare;
import cylelor.model.backupdata.CloudBackupRepo;
import cylelor.model.backupdata.DiskRepo;
import cylelor.model.cubeconfig.BackupScheduler;
import cylelor.model.cubeconfig.SMBShare;
import cylelor.model.cubeconfig.SMBType;
import cylelor.model.settings.ServerSettings;
import cylelor.repository.backupdata.BackupShareRepository;
import cylelor.repository.backupdata.CloudBackupRepoRepository;
import cylelor.repository.backupdata.DiskBackupRepoRepository;
import cylelor.repository.cubeconfig.BackupSchedulerRepository;
import cylelor.repository.cubeconfig.SMBShareRepository;
import cylelor.repository.settings.SettingsService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.FileSystemResource;

class CubeOSConfigServiceTest extends IntegrationTest {

    /**
     * Target id that the backup entries written to config.yml carry; the startup check must
     * replace it with the id of a newly saved repository.
     */
    private static final String ZERO = "00000000-0000-0000-0000-000000000000";

    @Autowired
    private CubeOSConfigService cubeOSConfigService;
    @Autowired
    private CubeOSRequestHandler requestHandler;
    @Autowired
    private CubeOSConfiguration cubeOSConfiguration;
    @Autowired
    private GDTProperties gdtProperties;
    @Autowired
    private SettingsService settingsService;
    @Autowired
    private AsyncEventBus asyncEventBus;
    @Autowired
    private BackupSchedulerRepository backupSchedulerRepository;
    @Autowired
    private SMBShareRepository smbShareRepository;
    @Autowired
    private DiskBackupRepoRepository diskRepository;
    @Autowired
    private BackupShareRepository backupShareRepository;
    @Autowired
    private CloudBackupRepoRepository cloudRepository;

    /**
     * Replaced in every setup and closed in every teardown, since each instance binds the same
     * fixed port.
     */
    private DaemonTestServer daemon;
    /**
     * Filled on the event bus's threads and read by the test thread, hence a concurrent list.
     */
    private final List<CubeOSConfigChangedEvent> events = new CopyOnWriteArrayList<>();

    /**
     * Receives change events only while registered, which is between start and stop.
     */
    @Subscribe
    public void changed(CubeOSConfigChangedEvent event) {
        events.add(event);
    }

    /**
     * Clearing the migration flag makes checkConfigOnStartUp treat the stored state as unmigrated,
     * and the empty repositories let tests count exactly what a call created.
     */
    @BeforeEach
    void start() throws Exception {
        backupSchedulerRepository.deleteAll();
        smbShareRepository.deleteAll();
        diskRepository.deleteAll();
        backupShareRepository.deleteAll();
        cloudRepository.deleteAll();
        settingsService.setSettingsValue(ServerSettings.SMB_AND_BACKUP_CONFIG_MIGRATED, null);
        // The server has to be listening before any test sends, so it starts here rather than in
        // the tests.
        daemon = new DaemonTestServer();
        asyncEventBus.register(this);
    }

    @AfterEach
    void stop() throws Exception {
        // Unregistering first keeps this instance from collecting events posted during later
        // tests.
        asyncEventBus.unregister(this);
        daemon.close();
    }

    @Test
    void sendConfigSendsTheConfigWithIdAndTimestampAndPostsTheChange() throws Exception {
        CubeOSConfig config = new CubeOSConfig();
        config.setLanConfig(new LANConfig());

        // The LAN section makes the test server answer with an OK LAN status, which the response
        // exposes.
        CubeOSConfigResponse response = cubeOSConfigService.sendConfig(config);

        assertThat(response.getlANConfigStatus()).isEqualTo("OK");
        JsonNode request = daemon.last();
        // The request carries the config's own id, a positive generation stamp and the type
        // config.
        assertThat(request.get("id").asText()).isEqualTo(config.getId().toString());
        assertThat(request.get("generated").asLong()).isPositive();
        assertThat(request.get("type").asText()).isEqualTo("config");
        // Events arrive on the async bus's threads, so the test waits for the count instead of
        // asserting at once.
        waitFor("the change event", () -> events.size() == 1);
        assertThat(events.get(0).getOldConfig()).isNotNull();
        assertThat(events.get(0).getNewConfig()).isNotNull();

        // With no server listening, sendConfig returns null instead of throwing, yet it still
        // posts a change event.
        daemon.close();
        assertThat(cubeOSConfigService.sendConfig(new CubeOSConfig())).isNull();
        waitFor("the change event without a daemon", () -> events.size() == 2);
    }

    @Test
    void networkAndSshAreReadFromTheCurrentConfigAndSentToTheDaemon() {
        // The getters read the sections of the current config, and the WLAN address differs from
        // the LAN one, which tells the two requests apart below.
        assertThat(cubeOSConfigService.getLANConfig().getAddress()).isEqualTo("192.0.2.10");
        assertThat(cubeOSConfigService.getWirelessLANConfig().getAddress()).isEqualTo("192.0.2.11");
        CubeOSConfig network = cubeOSConfigService.getNetworkConfig();
        assertThat(network.getLanConfig().getAddress()).isEqualTo("192.0.2.10");
        // The network config holds LAN and WLAN but leaves SSH out, and SSH starts inactive.
        assertThat(network.getSshConfig()).isNull();
        assertThat(cubeOSConfigService.getSSHConfig().isActive()).isFalse();

        // setNetworkConfig sends LAN and WLAN as two separate requests, in that order, and merges
        // both statuses into one response.
        CubeOSConfigResponse response = cubeOSConfigService.setNetworkConfig(network);
        assertThat(response.getlANConfigStatus()).isEqualTo("OK");
        assertThat(response.getWirelessLANConfigStatus()).isEqualTo("OK");
        assertThat(daemon.requests).hasSize(2);
        assertThat(daemon.requests.get(0).get("lanConfig").get("address").asText()).isEqualTo("192.0.2.10");
        assertThat(daemon.requests.get(1).get("wirelessLANConfig").get("address").asText()).isEqualTo("192.0.2.11");

        CubeOSConfig ssh = new CubeOSConfig();
        ssh.setSshConfig(new SSHConfig());
        ssh.getSshConfig().setActive(true);
        // SSH goes out in a request of its own.
        cubeOSConfigService.setSSHConfig(ssh);
        assertThat(daemon.last().get("sshConfig").get("active").asBoolean()).isTrue();
    }

    @Test
    void backupSchedulersAreStoredActiveOrPausedAndSentWithTheirTargets() {
        DiskRepo disk = new DiskRepo();
        disk.setBackupmedium("/dev/sdc1");
        disk = diskRepository.save(disk);
        BackupShare share = new BackupShare();
        share.setUrl("smb://nas/backup");
        share.setUser("backup");
        share.setPwd("secret");
        share = backupShareRepository.save(share);
        CloudBackupRepo cloud = new CloudBackupRepo();
        cloud.setUrl("s3://bucket");
        cloud.setKeyId("key");
        cloud = cloudRepository.save(cloud);
        BackupConfig backupConfig = new BackupConfig();
        // Each entry names its target only by id, and the service looks that id up in the disk,
        // share or cloud repository.
        backupConfig.getSingleBackupConfigs().add(single(disk.getId(), true, "01:00"));
        backupConfig.getSingleBackupConfigs().add(single(share.getId(), true, "02:00"));
        backupConfig.getSingleBackupConfigs().add(single(cloud.getId(), true, "03:00"));
        // The same disk again but inactive; it must be stored as its own paused scheduler, not
        // merged with the first entry.
        backupConfig.getSingleBackupConfigs().add(single(disk.getId(), false, "04:00"));
        CubeOSConfig config = new CubeOSConfig();
        config.setBackupConfig(backupConfig);

        cubeOSConfigService.setBackupConfig(config);

        // Sent entries keep the order they were added, each with its full target filled in under
        // the field for its kind.
        JsonNode sent = daemon.last().get("backupConfig").get("singleBackupConfigs");
        assertThat(sent).hasSize(4);
        assertThat(sent.get(0).get("disktarget").get("backupmedium").asText()).isEqualTo("/dev/sdc1");
        assertThat(sent.get(1).get("networktarget").get("pwd").asText()).isEqualTo("secret");
        assertThat(sent.get(2).get("cloudtarget").get("keyId").asText()).isEqualTo("key");
        // Every entry becomes its own scheduler row that keeps its time and active flag.
        assertThat(backupSchedulerRepository.findAll()).extracting(BackupScheduler::getBackupTime, BackupScheduler::isActive)
                .containsExactlyInAnyOrder(tuple("01:00", true), tuple("02:00", true), tuple("03:00", true), tuple("04:00", false));
        // Reading back rebuilds the config from the stored schedulers and resolves each target
        // again, here the share's URL.
        BackupConfig stored = cubeOSConfigService.getBackupConfig();
        assertThat(stored.getSingleBackupConfigs()).hasSize(4);
        assertThat(stored.getSingleBackupConfigs()).filteredOn(c -> c.getBackuptime().equals("02:00"))
                .singleElement().satisfies(c -> assertThat(c.getNetworktarget().getUrl()).isEqualTo("smb://nas/backup"));
    }

    @Test
    void sharesAreStoredAndSentWithTheirPathsAndAMissingGdtSectionDeletesTheStoredShare() throws Exception {
        // Shares get only a name and an active flag; the service fills in every path.
        SMBConfig smb = new SMBConfig();
        smb.setgDTin(share("in"));
        smb.setgDTout(share("out"));
        smb.getExternalImageSources().add(share("X-Ray 1"));
        CubeOSConfig config = new CubeOSConfig();
        config.setSmbConfig(smb);

        cubeOSConfigService.setSMBConfig(config);

        JsonNode sent = daemon.last().get("smbConfig");
        // The GDT in and out paths come from the GDT properties, as absolute paths.
        assertThat(sent.get("gDTin").get("path").asText()).isEqualTo(gdtProperties.getInpath().getFile().getAbsolutePath());
        assertThat(sent.get("gDTout").get("path").asText()).isEqualTo(gdtProperties.getOutpath().getFile().getAbsolutePath());
        // An external source path is the base folder plus the share name with spaces turned into
        // underscores and a trailing slash, so X-Ray 1 gives base/X-Ray_1/.
        assertThat(sent.get("externalImageSources").get(0).get("path").asText())
                .isEqualTo(cubeOSConfiguration.getConfig().getExternalsourcesbase().getFile().getAbsolutePath() + "/X-Ray_1/");
        SMBConfig stored = cubeOSConfigService.getSMBConfig();
        assertThat(stored.getgDTin().getName()).isEqualTo("in");
        assertThat(stored.getExternalImageSources()).extracting(SMBConfig.SMBShareType::getName).containsExactly("X-Ray 1");

        // Resending with the GDT in section removed deletes the stored GDT in share, while GDT out
        // stays.
        smb.setgDTin(null);
        cubeOSConfigService.setSMBConfig(config);
        assertThat(smbShareRepository.findBySmbType(SMBType.GDT_IN)).isEmpty();
        assertThat(smbShareRepository.findBySmbType(SMBType.GDT_OUT)).hasSize(1);
    }

    @Test
    void timezoneComesFromTheSettingsAndIsSetOnTheServerAndTheDaemon() {
        // The service changes the JVM default time zone, so the original is kept here and restored
        // in finally, and the stored setting is cleared, so later tests see neither change.
        TimeZone original = TimeZone.getDefault();
        try {
            assertThat(cubeOSConfigService.getTimezones()).contains("Europe/Berlin", "America/New_York");
            assertThat(cubeOSConfigService.getTimezoneConfig().getTimezone()).isEqualTo("Europe/Berlin");

            CubeOSConfig config = new CubeOSConfig();
            config.setTimezoneConfig(new TimezoneConfig());
            config.getTimezoneConfig().setTimezone("America/New_York");
            cubeOSConfigService.setTimezoneConfig(config);

            // Setting a zone changes the JVM default, the stored value the getter reads, and the
            // config sent to the server.
            assertThat(TimeZone.getDefault().getID()).isEqualTo("America/New_York");
            assertThat(cubeOSConfigService.getTimezoneConfig().getTimezone()).isEqualTo("America/New_York");
            assertThat(daemon.last().get("timezoneConfig").get("timezone").asText()).isEqualTo("America/New_York");
        } finally {
            TimeZone.setDefault(original);
            settingsService.setSettingsValue(ServerSettings.TIMEZONE, null);
        }
    }

    @Test
    void startupCheckMigratesTheConfigOnceAndSendsTheStoredOne() {
        // The first call saves the backup targets and schedulers from the current config, stores
        // the shares, sets the migration flag and sends the result to the server.
        cubeOSConfigService.checkConfigOnStartUp();

        // democonfig.yml: a disk backup on the zero target, and the shares
        DiskRepo disk = diskRepository.findAll().get(0);
        assertThat(disk.getName()).isEqualTo("Intelli-Backup");
        assertThat(disk.getBackupmedium()).isEqualTo("/dev/sdb1");
        BackupScheduler scheduler = backupSchedulerRepository.findAll().get(0);
        assertThat(scheduler.getTarget()).isEqualTo(disk.getId());
        // Each weekday flag is carried over onto the scheduler.
        assertThat(scheduler.isMonday() && scheduler.isThursday() && !scheduler.isFriday()).isTrue();
        assertThat(smbShareRepository.findBySmbType(SMBType.GDT_IN)).extracting(SMBShare::getName).containsExactly("gdtin");
        assertThat(settingsService.getSettingsValueAsBoolean(ServerSettings.SMB_AND_BACKUP_CONFIG_MIGRATED)).isTrue();
        // The backup config goes out in some request, and the SMB config in the last one.
        assertThat(daemon.requests).anySatisfy(r -> assertThat(r.hasNonNull("backupConfig")).isTrue());
        assertThat(daemon.last().get("smbConfig").get("gDTin").get("name").asText()).isEqualTo("gdtin");

        // The flag is now set, so a second call migrates nothing and the counts stay at one.
        cubeOSConfigService.checkConfigOnStartUp();
        assertThat(diskRepository.findAll()).hasSize(1);
        assertThat(backupSchedulerRepository.findAll()).hasSize(1);
    }

    @Test
    void withoutTheDevProfilesConfigYmlIsReadAndAllZeroTargetsBecomeNewRepositories(@TempDir File folder) throws Exception {
        // Before config.yml exists the service has no current config, and the same instance reads
        // the file once it is written, without being rebuilt.
        CubeOSConfigService service = serviceReading(folder);
        assertThat(service.getCurrentConfig()).isNull();

        // Three backup entries share the ZERO target, one for each target kind, each carrying its
        // target details inline.
        Files.writeString(new File(folder, "config.yml").toPath(), String.join("\n",
                "lanConfig: {address: 192.0.2.20}",
                "backupConfig:",
                "  singleBackupConfigs:",
                "    - {active: true, target: " + ZERO + ", disktarget: {backupmedium: /dev/sdd1}}",
                "    - {active: true, target: " + ZERO + ", networktarget: {url: smb://nas/b, user: u, pwd: p}}",
                "    - {active: true, target: " + ZERO + ", cloudtarget: {url: s3://b, keyId: k, secretAccessKey: s, pwd: p}}",
                "smbConfig: {gDTin: {active: true, name: praxis-in, path: /srv/in}}",
                "timezoneConfig: {timezone: Europe/Berlin}"));

        // Getters answer from the file just written.
        assertThat(service.getLANConfig().getAddress()).isEqualTo("192.0.2.20");
        assertThat(service.getCurrentConfig().getSmbConfig().getgDTin().getPath()).isEqualTo("/srv/in");
        // without WLAN there is no network config
        assertThat(service.getNetworkConfig()).isNull();

        // The startup check saves one disk, one share and one cloud repository from the inline
        // details and points each scheduler at the new id, so no scheduler keeps ZERO.
        service.checkConfigOnStartUp();
        assertThat(diskRepository.findAll()).extracting(DiskRepo::getBackupmedium).containsExactly("/dev/sdd1");
        assertThat(backupShareRepository.findAll()).extracting(BackupShare::getUrl).containsExactly("smb://nas/b");
        assertThat(cloudRepository.findAll()).extracting(CloudBackupRepo::getSecretAccessKey).containsExactly("s");
        assertThat(backupSchedulerRepository.findAll()).extracting(BackupScheduler::getTarget)
                .doesNotContain(UUID.fromString(ZERO)).hasSize(3);
        assertThat(smbShareRepository.findBySmbType(SMBType.GDT_IN)).extracting(SMBShare::getName).containsExactly("praxis-in");
    }

    /**
     * Builds a service outside the context that reads config.yml from the given folder. A plain
     * StandardEnvironment replaces the context's environment, so the profiles the test context
     * runs under don't apply, and the external sources base is copied from the context's
     * configuration.
     */
    private CubeOSConfigService serviceReading(File configFolder) {
        CubeOSConfiguration configuration = new CubeOSConfiguration();
        configuration.getConfig().setConfigpath(new FileSystemResource(configFolder));
        configuration.getConfig().setExternalsourcesbase(cubeOSConfiguration.getConfig().getExternalsourcesbase());
        return new CubeOSConfigService(settingsService, backupSchedulerRepository, smbShareRepository, requestHandler,
                backupShareRepository, gdtProperties, configuration, new StandardEnvironment(), asyncEventBus,
                cloudRepository, backupShareRepository, diskRepository);
    }

    /**
     * Builds one backup entry for a target, to run at the given time, with Sunday set.
     */
    private static SingleBackupConfiguration single(UUID target, boolean active, String time) {
        SingleBackupConfiguration single = new SingleBackupConfiguration();
        single.setTarget(target);
        single.setActive(active);
        single.setBackuptime(time);
        single.setSunday(true);
        return single;
    }

    /**
     * Builds an active share with only a name and leaves the paths for the service to fill.
     */
    private static SMBConfig.SMBShareType share(String name) {
        SMBConfig.SMBShareType share = new SMBConfig.SMBShareType();
        share.setActive(true);
        share.setName(name);
        return share;
    }
}
