/*
 * Keeps network, SSH, backup, SMB share and timezone settings in step between the database, a YAML
 * config file and the CubeOS socket server. Reads come from getCurrentConfig, which parses the
 * YAML on every call, or from the scheduler and share repositories. Writes store rows where they
 * apply, then go through sendConfig to the request handler. sendConfig reads the YAML before and
 * after each request and posts both snapshots on the async event bus even when the request fails.
 * At startup, backup and SMB sections are migrated from the YAML once, the stored state is pushed
 * back, and the timezone is aligned.
 */
package cylelor.logic.service.cubeos;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.common.eventbus.AsyncEventBus;

import cylelor.cubeconfig.CubeOSConfiguration;
import cylelor.eventbus.CubeOSConfigChangedEvent;
import cylelor.logic.service.export.gdt.GDTProperties;
import cylelor.logic.tools.cubeos.CubeOSRequestHandler;
import cylelor.logic.tools.cubeos.CubeOSRequestType;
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
import cylelor.utils.TextHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * This class is responsible for handling the CubeOS Config
 */
@Service
public class CubeOSConfigService {

    private final Logger logger = LoggerFactory.getLogger(CubeOSConfigService.class);

    private SettingsService settingsService;
    private BackupSchedulerRepository backupSchedulerRepository;
    private SMBShareRepository smbShareRepository;
    private CubeOSRequestHandler requestHandler;
    /**
     * Used by getBackupConfig and setBackupConfig to look up network share targets. The migration
     * saves new shares through backupShareRepository, which has the same type.
     */
    private BackupShareRepository backupShareRep;
    /**
     * Supplies the GDT in and out resources whose absolute paths are written into the SMB config
     * before it is sent or returned.
     */
    private GDTProperties gdtProperties;
    /**
     * Gives the directory that holds config.yml and the base directory that external image source
     * paths are built on.
     */
    private CubeOSConfiguration cubeOSConfiguration;
    /**
     * Checked for the test and dev profiles, which make getCurrentConfig read a bundled demo YAML
     * instead of the file on disk.
     */
    private Environment env;
    /**
     * Receives a CubeOSConfigChangedEvent after every sendConfig call, and listeners run
     * asynchronously from the caller.
     */
    private AsyncEventBus asyncEventBus;
    private CloudBackupRepoRepository cloudBackupRepoRepository;
    private BackupShareRepository backupShareRepository;
    /**
     * Cloud, share and disk repositories are all queried with the same scheduler target id, and
     * whichever one holds that id decides the kind of backup target.
     */
    private DiskBackupRepoRepository diskBackupRepoRepository;

    /**
     * Spring injects every dependency through this single constructor, and each one is stored as
     * it is given.
     */
    public CubeOSConfigService(final SettingsService settingsService, final BackupSchedulerRepository backupSchedulerRepository,
                               final SMBShareRepository smbShareRepository, final CubeOSRequestHandler requestHandler,
                               final BackupShareRepository backupShareRep, final GDTProperties gdtProperties,
                               final CubeOSConfiguration cubeOSConfiguration,
                               final Environment env, final AsyncEventBus asyncEventBus, final CloudBackupRepoRepository cloudBackupRepoRepository,
                               final BackupShareRepository backupShareRepository, final DiskBackupRepoRepository diskBackupRepoRepository) {
        this.settingsService = settingsService;
        this.backupSchedulerRepository = backupSchedulerRepository;
        this.smbShareRepository = smbShareRepository;
        this.requestHandler = requestHandler;
        this.backupShareRep = backupShareRep;
        this.gdtProperties = gdtProperties;
        this.cubeOSConfiguration = cubeOSConfiguration;
        this.env = env;
        this.asyncEventBus = asyncEventBus;
        this.cloudBackupRepoRepository = cloudBackupRepoRepository;
        this.backupShareRepository = backupShareRepository;
        this.diskBackupRepoRepository = diskBackupRepoRepository;
    }

    /**
     * Default method to communicate with the CubeOS Socket Server
     *
     * @param config object
     * @return cubeOSConfigResponse object
     */
    public CubeOSConfigResponse sendConfig(CubeOSConfig config) {

        //set config default values
        if (config.getId() == null) {
            // A caller-supplied id is kept, and only a missing one is replaced with a random UUID.
            config.setId(UUID.randomUUID());
        }

        //set generated data
        config.setGenerated(Calendar.getInstance());
        // The generated timestamp and the request type are overwritten on every call, so callers
        // need not set them.
        config.setType(CubeOSRequestType.config);

        //prepare config comparison
        CubeOSConfig oldCubeOSConfig = getCurrentConfig();

        //Return response object
        CubeOSConfigResponse response = null;

        // The old snapshot was taken before this request so listeners can compare it with the file
        // as read after the server has handled the request. Either snapshot is null when the file
        // is missing or unreadable.
        try {

            // The cast relies on the handler answering a config request with a
            // CubeOSConfigResponse. Any other type throws ClassCastException, which is not caught
            // here.
            response = (CubeOSConfigResponse) requestHandler.startQuickRequest(config);

        } catch (ConnectException e) {
            // ConnectException is a subclass of IOException, so it has to be caught first. In both
            // cases the response stays null, and null is what the caller gets back.
            logger.error("Cubeos socket server not reachable.", e);
        } catch (IOException e) {
            logger.error("Error occurred while setting up client socket.", e);
        } finally {
            // notify all listeners about the configuration change
            CubeOSConfig newCubeOSConfig = getCurrentConfig();
            // Posted in finally, so the event fires even when the socket call failed and nothing
            // changed. A runtime exception from the request still propagates after the post.
            asyncEventBus.post(new CubeOSConfigChangedEvent(oldCubeOSConfig, newCubeOSConfig));
        }

        return response;
    }

    /**
     * Migration runs first so that the forced push reads the migrated database rows. A failure
     * while forcing is logged by its message only and does not stop the timezone step.
     */
    public void checkConfigOnStartUp() {
        // migrate backup config
        migrateSMBandBackupConfig();

        //force samba and backup config
        try {
            forceSMBandBackupConfig();
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        //Set Time zone
        setTimeZone();
    }

    /**
     * Method to get the WLAN network configuration from the current config
     *
     * @return wlan config
     */
    public WirelessLANConfig getWirelessLANConfig() {

        logger.info("requested WLAN config...");
        CubeOSConfig config = getCurrentConfig();
        // Returns null when the YAML is missing or unreadable or has no WLAN section, so callers
        // must handle null.
        if (config == null || config.getWirelessLANConfig() == null) {
            logger.warn("returning yml config is null");
            return null;
        }

        return config.getWirelessLANConfig();

    }

    /**
     * Method to get the LAN network configuration from the current config
     *
     * @return lan config
     */
    public LANConfig getLANConfig() {

        logger.info("requested LAN config...");
        CubeOSConfig config = getCurrentConfig();
        // As with WLAN, a missing file or a missing LAN section gives null.
        if (config == null || config.getLanConfig() == null) {
            logger.warn("returning yml config is null");
            return null;
        }

        return config.getLanConfig();

    }

    /**
     * Method to get the network configuration from the current config
     *
     * @return configuration
     */
    public CubeOSConfig getNetworkConfig() {

        logger.info("requested network config...");
        CubeOSConfig currentConfig = getCurrentConfig();
        // Both the LAN and the WLAN section must be present. If either one is missing, the whole
        // result is null.
        if (currentConfig == null || currentConfig.getLanConfig() == null || currentConfig.getWirelessLANConfig() == null) {
            logger.warn("returning config is null");
            return null;
        }

        LANConfig lanConfig = currentConfig.getLanConfig();
        WirelessLANConfig wlanConfig = currentConfig.getWirelessLANConfig();

        // A fresh object carries only the two network sections, so the other sections read from
        // the file are not passed on.
        CubeOSConfig config = new CubeOSConfig();
        config.setLanConfig(lanConfig);
        config.setWirelessLANConfig(wlanConfig);

        logger.debug("Returning config");
        return config;
    }

    /**
     * Method to send the LAN and WLAN config to the CubeOS Socket Server
     *
     * @param config object
     * @return cubeOSConfigResponse object with status if configuration was successfully set or not
     */
    public CubeOSConfigResponse setNetworkConfig(CubeOSConfig config) {

        logger.info("Setting new network config");
        //add config properties for CubeOS Server
        config.setType(CubeOSRequestType.config);

        // LAN and WLAN are sent as two separate sendConfig calls, each with a fresh CubeOSConfig.
        // Each call therefore gets its own id, request and change event, and the merged response
        // carries only the two statuses.
        CubeOSConfigResponse response = null;
        CubeOSConfigResponse response_LAN = null;
        CubeOSConfigResponse response_WLAN = null;

        try {
            response = new CubeOSConfigResponse();
            // set LAN config
            if (config.getLanConfig() != null) {
                CubeOSConfig config_LAN = new CubeOSConfig();
                config_LAN.setLanConfig(config.getLanConfig());
                // If sendConfig returns null because the server could not be reached, reading the
                // status throws NullPointerException. The catch logs it and the method returns
                // null instead of a partial response.
                response_LAN = sendConfig(config_LAN);
                response.setlANConfigStatus(response_LAN.getlANConfigStatus());
            }
            // set WLAN config
            if (config.getWirelessLANConfig() != null) {
                CubeOSConfig config_WLAN = new CubeOSConfig();
                config_WLAN.setWirelessLANConfig(config.getWirelessLANConfig());
                response_WLAN = sendConfig(config_WLAN);
                response.setWirelessLANConfigStatus(response_WLAN.getWirelessLANConfigStatus());
            }

            // With neither section present, an empty response object is returned without
            // contacting the server.
            return response;
        } catch (Exception e) {
            logger.error(null, e);
        }

        return null;
    }

    /**
     * Method to get the SSH configuration from the current config
     *
     * @return configuration object
     */
    public SSHConfig getSSHConfig() {

        logger.info("ssh config requested");
        CubeOSConfig config = getCurrentConfig();
        if (config == null || config.getSshConfig() == null) {
            logger.warn("returning yml config is null");
            return null;
        }
        logger.debug("Returning new CubeOSSSHConfigEntity object");
        return config.getSshConfig();
    }

    /**
     * Method to communicate with the CubeOS Socket Server to set a new ssh configuration
     *
     * @param config object with their state
     * @return CubeOSConfigResponse object
     */
    public CubeOSConfigResponse setSSHConfig(CubeOSConfig config) {

        logger.info("Setting new SSH Config");
        // The config is sent as given, apart from the defaults sendConfig fills in. No SSH data is
        // stored locally.
        return sendConfig(config);
    }

    /**
     * Method to build the backup config from the stored backup schedulers
     *
     * @return BackupConfig object with their state
     */
    public BackupConfig getBackupConfig() {

        logger.info("Backup config requested");
        // The backup config is built from database rows, not from the YAML file.
        List<BackupScheduler> lst = backupSchedulerRepository.findAll();

        if (lst.isEmpty()) {
            logger.debug("Empty Backup list");
            return new BackupConfig();
        }

        BackupConfig buconfig = new BackupConfig();
        for (BackupScheduler backup : lst) {
            // Schedulers without a target are skipped. So are schedulers whose target id is found
            // in none of the three repositories.
            if (backup.getTarget() == null) {
                continue;
            }
            SingleBackupConfiguration singleConfig = new SingleBackupConfiguration();
            singleConfig.setActive(backup.isActive());
            singleConfig.setBackuptime(backup.getBackupTime());
            singleConfig.setMonday(backup.isMonday());
            singleConfig.setTuesday(backup.isTuesday());
            singleConfig.setWednesday(backup.isWednesday());
            singleConfig.setThursday(backup.isThursday());
            singleConfig.setFriday(backup.isFriday());
            singleConfig.setSaturday(backup.isSaturday());
            singleConfig.setSunday(backup.isSunday());
            // An AtomicBoolean is used because the lambdas below can only capture effectively
            // final locals. It records whether any of the three lookups hit.
            AtomicBoolean foundTarget = new AtomicBoolean(false);

            // load cloud repository bean
            cloudBackupRepoRepository.findById(backup.getTarget()).ifPresent(buRepo -> {
                // All three lookups run, so an id present in more than one repository yields an
                // entry with more than one target type set.
                SingleBackupConfiguration.CloudRepoType cloudTarget = new SingleBackupConfiguration.CloudRepoType(
                        buRepo.getUrl(),
                        buRepo.getKeyId(),
                        buRepo.getSecretAccessKey(),
                        buRepo.getPwd());
                singleConfig.setCloudtarget(cloudTarget);
                foundTarget.set(true);
            });

            // load backup share repository bean
            backupShareRep.findById(backup.getTarget()).ifPresent(buShare -> {
                // Share targets are always built with true as the fourth argument here.
                SingleBackupConfiguration.BackupShareType shareTarget = new SingleBackupConfiguration.BackupShareType(
                        buShare.getUrl(),
                        buShare.getUser(),
                        buShare.getPwd(),
                        true);
                singleConfig.setNetworktarget(shareTarget);
                foundTarget.set(true);
            });

            // load disk repo bean
            diskBackupRepoRepository.findById(backup.getTarget()).ifPresent(buRepo -> {
                SingleBackupConfiguration.DiskType diskTarget = new SingleBackupConfiguration.DiskType(
                        buRepo.getBackupmedium());
                singleConfig.setDisktarget(diskTarget);
                foundTarget.set(true);
            });

            // found target
            if (foundTarget.get()) {
                // Example: a scheduler whose target T is found only in the disk repository gives
                // an entry with target T and only the disk target set. A target found nowhere adds
                // no entry at all.
                singleConfig.setTarget(backup.getTarget());
                buconfig.getSingleBackupConfigs().add(singleConfig);
            }
        }

        logger.debug("Returning CubeOSBackupConfigEntity object");
        return buconfig;
    }

    /**
     * Method to store the new Backup config and send it to the CubeOS Socket Server
     *
     * @param config CubeOSConfig config object
     * @return CubeOSConfigResponse object
     */
    public CubeOSConfigResponse setBackupConfig(CubeOSConfig config) {

        logger.info("Setting new Backup config");
        // The existing schedulers are read before any save. The delete loop below therefore
        // removes only those earlier rows and keeps the ones saved in this call.
        List<BackupScheduler> oldBackupSchedulers = backupSchedulerRepository.findAll();

        BackupConfig buconfig = config.getBackupConfig();
        for (SingleBackupConfiguration singleBuConfig : buconfig.getSingleBackupConfigs()) {
            Optional<BackupShare> optionalBackupShare = backupShareRep.findById(singleBuConfig.getTarget());
            Optional<CloudBackupRepo> optionalBackupRepo = cloudBackupRepoRepository.findById(singleBuConfig.getTarget());
            Optional<DiskRepo> optionalDiskRepo = diskBackupRepoRepository.findById(singleBuConfig.getTarget());

            // add backup share items
            if (optionalBackupShare.isPresent()) {
                // Only one target type is filled in per entry: a share takes precedence over
                // cloud, and cloud over disk. An id found nowhere leaves the entry's target fields
                // as the caller sent them.
                SingleBackupConfiguration.BackupShareType networkTarget =
                        new SingleBackupConfiguration.BackupShareType(
                                optionalBackupShare.get().getUrl(),
                                optionalBackupShare.get().getUser(),
                                optionalBackupShare.get().getPwd(),
                                true
                        );
                singleBuConfig.setNetworktarget(networkTarget);
            } else if (optionalBackupRepo.isPresent()) {
                // add backup repo items
                SingleBackupConfiguration.CloudRepoType cloudTarget =
                        new SingleBackupConfiguration.CloudRepoType(
                                optionalBackupRepo.get().getUrl(),
                                optionalBackupRepo.get().getKeyId(),
                                optionalBackupRepo.get().getSecretAccessKey(),
                                optionalBackupRepo.get().getPwd()
                        );
                singleBuConfig.setCloudtarget(cloudTarget);
            } else if (optionalDiskRepo.isPresent()) {
                // add Disk repo items
                SingleBackupConfiguration.DiskType diskTarget =
                        new SingleBackupConfiguration.DiskType(
                                optionalDiskRepo.get().getBackupmedium()
                        );
                singleBuConfig.setDisktarget(diskTarget);
            }

            // A new row is saved for each entry rather than updating an old one.
            BackupScheduler backupScheduler = new BackupScheduler();
            backupScheduler.setActive(singleBuConfig.isActive());
            backupScheduler.setBackupTime(singleBuConfig.getBackuptime());
            backupScheduler.setMonday(singleBuConfig.isMonday());
            backupScheduler.setTuesday(singleBuConfig.isTuesday());
            backupScheduler.setWednesday(singleBuConfig.isWednesday());
            backupScheduler.setThursday(singleBuConfig.isThursday());
            backupScheduler.setFriday(singleBuConfig.isFriday());
            backupScheduler.setSaturday(singleBuConfig.isSaturday());
            backupScheduler.setSunday(singleBuConfig.isSunday());
            backupScheduler.setTarget(singleBuConfig.getTarget());
            // Inactive entries are persisted too, so a paused schedule is kept with its flag.
            backupSchedulerRepository.save(backupScheduler);
        }

        // The stored schedule is thus replaced by the incoming entries. An empty incoming list
        // leaves no schedulers at all.
        for (BackupScheduler scheduler : oldBackupSchedulers) {
            backupSchedulerRepository.delete(scheduler);
        }

        logger.debug("Returning new CubeOSConfigResponse object");
        // The config that goes to the server now carries the target details copied from the
        // repositories.
        return sendConfig(config);
    }

    /**
     * Method to build the existing smb config from the stored shares
     *
     * @return SMBConfig object
     */
    public SMBConfig getSMBConfig() {

        logger.info("SMB config requested");

        //get gdtin
        List<SMBShare> lstGdtIn = smbShareRepository.findBySmbType(SMBType.GDT_IN);
        // Only the first stored GDT_IN row is read. With none stored, an empty share type is
        // returned rather than null, so the result always has gdtin and gdtout objects.
        SMBConfig.SMBShareType gdtin = null;
        if (lstGdtIn.isEmpty()) {
            gdtin = new SMBConfig.SMBShareType();
        } else {
            SMBShare gdtInShare = lstGdtIn.get(0);
            gdtin = new SMBConfig.SMBShareType();
            gdtin.setActive(gdtInShare.isActive());
            gdtin.setName(gdtInShare.getName());
            gdtin.setComment(gdtInShare.getComment());
        }

        //get gdtout
        List<SMBShare> lstGdtOut = smbShareRepository.findBySmbType(SMBType.GDT_OUT);
        SMBConfig.SMBShareType gdtout = null;
        if (lstGdtOut.isEmpty()) {
            gdtout = new SMBConfig.SMBShareType();
        } else {
            SMBShare gdtOutShare = lstGdtOut.get(0);
            gdtout = new SMBConfig.SMBShareType();
            gdtout.setActive(gdtOutShare.isActive());
            gdtout.setName(gdtOutShare.getName());
            gdtout.setComment(gdtOutShare.getComment());
        }

        //get external Image Sources
        List<SMBShare> lstExternalImageSources = smbShareRepository.findBySmbType(SMBType.EXTERNAL_IMAGE_SOURCES);
        List<SMBConfig.SMBShareType> externalSources = new ArrayList<>();

        // Every stored external image source row is returned, and the list is empty when there are
        // none.
        for (SMBShare share : lstExternalImageSources) {
            SMBConfig.SMBShareType externalShare = new SMBConfig.SMBShareType();
            externalShare.setActive(share.isActive());
            externalShare.setName(share.getName());
            externalShare.setComment(share.getComment());
            externalSources.add(externalShare);
        }

        logger.debug("Returning new CubeOSSMBConfigEntity object");
        SMBConfig smbconfig = new SMBConfig();
        smbconfig.setgDTin(gdtin);
        smbconfig.setgDTout(gdtout);
        smbconfig.setExternalImageSources(externalSources);

        return smbconfig;
    }

    /**
     * Method to store the smb config and send it to the CubeOS Socket Server
     *
     * @param config object
     * @return CubeOSConfigResponse object
     */
    public CubeOSConfigResponse setSMBConfig(CubeOSConfig config) throws IOException {

        logger.info("Setting new SMB config");

        SMBConfig smbconfig = config.getSmbConfig();

        //set gdt-in
        if (smbconfig.getgDTin() != null) {
            // The first stored GDT_IN row is reused so its identity is kept. A new row typed
            // GDT_IN is created only when none exists.
            List<SMBShare> lstGdtIn = smbShareRepository.findBySmbType(SMBType.GDT_IN);
            SMBShare gdtin = null;

            if (lstGdtIn.isEmpty()) {
                gdtin = new SMBShare();
                gdtin.setSmbType(SMBType.GDT_IN);
            } else {
                gdtin = lstGdtIn.get(0);
            }

            SMBConfig.SMBShareType in = smbconfig.getgDTin();
            gdtin.setActive(in.isActive());
            gdtin.setName(in.getName());
            gdtin.setComment(in.getComment());

            //save to db
            smbShareRepository.save(gdtin);
        } else {
            // A null gDTin removes every stored GDT_IN row, so the database matches the incoming
            // config.
            smbShareRepository.findBySmbType(SMBType.GDT_IN).forEach(s -> smbShareRepository.delete(s));
        }

        //set gdt-out
        if (smbconfig.getgDTout() != null) {
            List<SMBShare> lstGdtOut = smbShareRepository.findBySmbType(SMBType.GDT_OUT);
            SMBShare gdtout = null;

            if (lstGdtOut.isEmpty()) {
                gdtout = new SMBShare();
                gdtout.setSmbType(SMBType.GDT_OUT);
            } else {
                gdtout = lstGdtOut.get(0);
            }

            SMBConfig.SMBShareType out = smbconfig.getgDTout();
            gdtout.setActive(out.isActive());
            gdtout.setName(out.getName());
            gdtout.setComment(out.getComment());

            //save to db
            smbShareRepository.save(gdtout);
        } else {
            // The same rule applies to GDT_OUT: a null section deletes its stored rows.
            smbShareRepository.findBySmbType(SMBType.GDT_OUT).forEach(s -> smbShareRepository.delete(s));
        }

        //delete all external Sources
        smbShareRepository.findBySmbType(SMBType.EXTERNAL_IMAGE_SOURCES).forEach((share) -> smbShareRepository.delete(share));

        //set external Image Sources
        for (SMBConfig.SMBShareType externalImageSource : smbconfig.getExternalImageSources()) {
            // All stored external source rows were deleted just before, and each incoming entry is
            // saved as a new row. The stored list therefore equals the incoming one.
            SMBShare share = new SMBShare();
            share.setSmbType(SMBType.EXTERNAL_IMAGE_SOURCES);
            share.setActive(externalImageSource.isActive());
            share.setName(externalImageSource.getName());
            share.setComment(externalImageSource.getComment());
            //save to db
            smbShareRepository.save(share);
        }

        //check null, we only get one partial object into the db service, so we need to set our object again
        if (config.getSmbConfig() != null) {

            //get gdtin / gdtout path
            Resource gdtinpath = gdtProperties.getInpath();
            // The paths are set only on the outgoing config. The rows saved above are given only
            // the active flag, name and comment.
            Resource gdtoutpath = gdtProperties.getOutpath();

            // A missing resource leaves the path as the caller sent it. getFile throws IOException
            // when the resource is not on the file system, and that exception leaves this method.
            if (config.getSmbConfig().getgDTin() != null && gdtinpath != null) {
                config.getSmbConfig().getgDTin().setPath(gdtinpath.getFile().getAbsolutePath());
            }
            if (config.getSmbConfig().getgDTout() != null && gdtoutpath != null) {
                config.getSmbConfig().getgDTout().setPath(gdtoutpath.getFile().getAbsolutePath());
            }

            //get external locations
            for (SMBConfig.SMBShareType externalImageSource : config.getSmbConfig().getExternalImageSources()) {
                // Example: base /srv/ext and a source whose safe file name comes out as Scans give
                // /srv/ext/Scans/. The two checks add a slash only where one is missing.
                String path = cubeOSConfiguration.getConfig().getExternalsourcesbase().getFile().getAbsolutePath();
                if (!path.endsWith("/")) {
                    path = path + "/";
                }
                path = path + TextHelper.convertStringToSafeFileName(externalImageSource.getName());
                if (!path.endsWith("/")) {
                    path = path + "/";
                }
                logger.debug(path);
                externalImageSource.setPath(path);
            }
        }

        logger.debug("Returning new CubeOSConfigStatus object");
        return sendConfig(config);
    }

    /**
     * Method to get the timezone configuration from the server settings
     *
     * @return TimezoneConfig object
     */
    public TimezoneConfig getTimezoneConfig() {

        logger.info("timezone config requested");
        // The timezone is read from the server settings, not from the YAML. When no value is
        // stored, the TIMEZONE default is used.
        String currentTimezone = settingsService.getSettingsValueAsString(ServerSettings.TIMEZONE, ServerSettings.TIMEZONE.getDefaultValue());

        logger.debug("Returning new TimezoneConfig object");
        TimezoneConfig tzconfig = new TimezoneConfig();
        tzconfig.setTimezone(currentTimezone);

        return tzconfig;
    }

    /**
     * Get all available timezones
     *
     * @return list with all available timezones
     */
    public List<String> getTimezones() {
        // The list comes from the time zone data of the running JVM.
        return Arrays.asList(TimeZone.getAvailableIDs());
    }

    /**
     * Method to update timezone config on the target host with the CubeOS Socket Server
     *
     * @param config object
     * @return CubeOSConfigResponse object with their status
     */
    public CubeOSConfigResponse setTimezoneConfig(CubeOSConfig config) {

        logger.info("Setting new timezone config");
        TimezoneConfig tzconfig = config.getTimezoneConfig();

        //Set new timezone information
        TimeZone.setDefault(TimeZone.getTimeZone(tzconfig.getTimezone()));
        //We must use the SettingsService here and not sendCubeOSConfig!
        settingsService.setSettingsValue(ServerSettings.TIMEZONE, tzconfig.getTimezone());

        // The order is: the JVM default timezone changes first, then the setting is stored, then
        // the server request is sent. TimeZone.getTimeZone falls back to GMT for an unknown ID,
        // while the unchanged ID string is what gets stored and sent.
        return sendConfig(config);
    }

    /**
     * Migrate the old config from config.yml to the database tables
     */
    private void migrateSMBandBackupConfig() {
        logger.info("migrating SMB and Backup config");
        // Check if migration was already done
        if (settingsService.getSettingsValueAsBoolean(ServerSettings.SMB_AND_BACKUP_CONFIG_MIGRATED, ServerSettings.SMB_AND_BACKUP_CONFIG_MIGRATED.getDefaultValue())) {
            // The migrated flag makes this run only once. It is set only after every step
            // succeeds, so an exception caught below leaves it false and the migration runs again
            // at the next startup.
            return;
        }

        //try to migrate backup and smb config
        try {
            // Without a config yml, or without one of its sections, there is nothing of it to
            // migrate.
            CubeOSConfig currentConfig = Optional.ofNullable(getCurrentConfig()).orElseGet(CubeOSConfig::new);
            //Migrate Backup Config
            BackupConfig backupConfig = Optional.ofNullable(currentConfig.getBackupConfig()).orElseGet(BackupConfig::new);
            for (SingleBackupConfiguration singleBackupConfig : backupConfig.getSingleBackupConfigs()) {
                // Null entries in the YAML list are skipped.
                if (singleBackupConfig != null) {
                    BackupScheduler backupScheduler = new BackupScheduler();

                    //active flag
                    backupScheduler.setActive(singleBackupConfig.isActive());

                    //backuptime
                    if (singleBackupConfig.getBackuptime() != null) {
                        // Without a backup time in the YAML, the scheduler's backup time is left
                        // unset.
                        backupScheduler.setBackupTime(singleBackupConfig.getBackuptime());
                    }

                    //check if we have the zero id (old Intelli-Backup) and add new entry
                    if (singleBackupConfig.getTarget() != null && singleBackupConfig.getTarget().equals(UUID.fromString("00000000-0000-0000-0000-000000000000"))) {

                        //Disk Target
                        if (singleBackupConfig.getDisktarget() != null) {
                            // When the target equals the fixed id compared above, a repository
                            // named Intelli-Backup is created from the first target section
                            // present, checked in the order disk, network, cloud. The entry is
                            // then pointed at the saved row's id. With no section present, the
                            // fixed id stays as the target.
                            DiskRepo diskRepo = new DiskRepo();
                            diskRepo.setName("Intelli-Backup");
                            diskRepo.setBackupmedium(singleBackupConfig.getDisktarget().getBackupmedium());
                            // The returned entity is used because its id is only known after the
                            // save.
                            diskRepo = diskBackupRepoRepository.save(diskRepo);
                            //Now we must set the target id
                            singleBackupConfig.setTarget(diskRepo.getId());
                        } else if (singleBackupConfig.getNetworktarget() != null) {
                            //Backup Share
                            BackupShare shareRepo = new BackupShare();
                            shareRepo.setName("Intelli-Backup");
                            shareRepo.setUser(singleBackupConfig.getNetworktarget().getUser());
                            shareRepo.setUrl(singleBackupConfig.getNetworktarget().getUrl());
                            shareRepo.setPwd(singleBackupConfig.getNetworktarget().getPwd());
                            // Saved through backupShareRepository, the second field of this type.
                            shareRepo = backupShareRepository.save(shareRepo);
                            //Now we must set the target id
                            singleBackupConfig.setTarget(shareRepo.getId());
                        } else if (singleBackupConfig.getCloudtarget() != null) {
                            //Cloud Share
                            CloudBackupRepo cloudBackupRepo = new CloudBackupRepo();
                            cloudBackupRepo.setName("Intelli-Backup");
                            cloudBackupRepo.setUrl(singleBackupConfig.getCloudtarget().getUrl());
                            cloudBackupRepo.setKeyId(singleBackupConfig.getCloudtarget().getKeyId());
                            cloudBackupRepo.setPwd(singleBackupConfig.getCloudtarget().getPwd());
                            cloudBackupRepo.setSecretAccessKey(singleBackupConfig.getCloudtarget().getSecretAccessKey());
                            cloudBackupRepo = cloudBackupRepoRepository.save(cloudBackupRepo);
                            //Now we must set the target id
                            singleBackupConfig.setTarget(cloudBackupRepo.getId());
                        }
                    }

                    //target id
                    backupScheduler.setTarget(singleBackupConfig.getTarget());

                    //data
                    if (singleBackupConfig.getDay() != null) {
                        // The YAML lists weekdays. Each listed day sets its flag, a repeated day
                        // changes nothing, and days that are not listed are not set here.
                        for (SingleBackupConfiguration.Weekday day : singleBackupConfig.getDay()) {
                            switch (day) {
                                case MONDAY:
                                    backupScheduler.setMonday(true);
                                    break;
                                case TUESDAY:
                                    backupScheduler.setTuesday(true);
                                    break;
                                case WEDNESDAY:
                                    backupScheduler.setWednesday(true);
                                    break;
                                case THURSDAY:
                                    backupScheduler.setThursday(true);
                                    break;
                                case FRIDAY:
                                    backupScheduler.setFriday(true);
                                    break;
                                case SATURDAY:
                                    backupScheduler.setSaturday(true);
                                    break;
                                case SUNDAY:
                                    backupScheduler.setSunday(true);
                                    break;
                            }
                        }
                    }

                    //save in db
                    backupSchedulerRepository.save(backupScheduler);
                }
            }

            //Migrate SMB Config
            SMBConfig smbConfig = currentConfig.getSmbConfig();
            // SMB migration is skipped when the yml has no SMB section.
            if (smbConfig != null) {
                //gdtin
                SMBConfig.SMBShareType gdtin = smbConfig.getgDTin();
                if (gdtin != null) {
                    // Migrated shares are inserted as new rows without checking for existing rows
                    // of the same type.
                    SMBShare in = new SMBShare();
                    in.setSmbType(SMBType.GDT_IN);
                    in.setActive(gdtin.isActive());
                    in.setName(gdtin.getName());
                    in.setComment(gdtin.getComment());
                    smbShareRepository.save(in);
                }

                //gdtout
                SMBConfig.SMBShareType gdtout = smbConfig.getgDTout();
                if (gdtout != null) {
                    SMBShare out = new SMBShare();
                    out.setSmbType(SMBType.GDT_OUT);
                    out.setActive(gdtout.isActive());
                    out.setName(gdtout.getName());
                    out.setComment(gdtout.getComment());
                    smbShareRepository.save(out);
                }

                //external Image Sources
                List<SMBConfig.SMBShareType> externalImageSources = smbConfig.getExternalImageSources();
                if (externalImageSources != null) {
                    for (SMBConfig.SMBShareType externalImageSource : smbConfig.getExternalImageSources()) {
                        SMBShare extImageSource = new SMBShare();
                        extImageSource.setSmbType(SMBType.EXTERNAL_IMAGE_SOURCES);
                        extImageSource.setActive(externalImageSource.isActive());
                        extImageSource.setName(externalImageSource.getName());
                        extImageSource.setComment(externalImageSource.getComment());
                        smbShareRepository.save(extImageSource);
                    }
                }
            }

            // Set migration status to true
            settingsService.setSettingsValue(ServerSettings.SMB_AND_BACKUP_CONFIG_MIGRATED, Boolean.TRUE);

        } catch (Throwable t) {
            // Catching Throwable keeps startup going on any failure, errors included. The migrated
            // flag stays unset in that case.
            logger.error(null, t);
        }
    }

    /**
     * Send the stored SMB config and backup config to the CubeOS Socket Server
     *
     * @throws IOException
     */
    private void forceSMBandBackupConfig() throws IOException {

        //Set Backup Config
        CubeOSConfig config_backup = new CubeOSConfig();
        // This round-trips the stored data: the backup config is read from the database and
        // written back through setBackupConfig, which replaces the stored schedulers.
        config_backup.setBackupConfig(getBackupConfig());
        // setBackupConfig saves fresh rows, deletes the old ones, then sends. Each of the two
        // calls here sends its own request and posts its own change event.
        setBackupConfig(config_backup);

        //Set SMB Config
        CubeOSConfig config_smb = new CubeOSConfig();
        // An IOException from resolving GDT or external source paths in setSMBConfig propagates to
        // checkConfigOnStartUp, where it is logged.
        config_smb.setSmbConfig(getSMBConfig());
        setSMBConfig(config_smb);
    }

    /**
     * Check for different system and set time zone
     */
    private void setTimeZone() {
        logger.info("Setting time zone");

        //Load current valid yml file
        TimezoneConfig currentTimezoneConfig = getTimezoneConfig();
        // The stored setting is the reference value, and the YAML timezone is only compared
        // against it.
        TimezoneConfig tzconfig = (getCurrentConfig() != null) ? getCurrentConfig().getTimezoneConfig() : null;
        //check if we have the same timezone, if not, we have to set the system zone
        if (tzconfig == null || !tzconfig.getTimezone().equalsIgnoreCase(currentTimezoneConfig.getTimezone())) {
            // Example: a setting of Europe/Berlin and a YAML value of europe/berlin match ignoring
            // case, so nothing is sent. A missing YAML or timezone section, or a different zone,
            // pushes the setting to the JVM, the settings store and the server.
            CubeOSConfig config = new CubeOSConfig();
            config.setTimezoneConfig(currentTimezoneConfig);
            setTimezoneConfig(config);
        }
    }

    /**
     * Method to read the current config yml file from local system
     */
    public CubeOSConfig getCurrentConfig() {
        logger.info("Get current config...");

        try {
            // Every call parses the file again with a new ObjectMapper. Nothing is cached, so each
            // getter sees the file as it is now.
            CubeOSConfig config = null;

            // load config entity
            ObjectMapper om = new ObjectMapper(new YAMLFactory());

            // handle different profiles
            if (env.acceptsProfiles("test", "dev")) {
                // Under the test or dev profile, the demo YAML is read from the classpath and the
                // configured config path is not used.
                InputStream sourceConfig = ClassLoader.getSystemResourceAsStream("cylelor/cubeconfig/democonfig.yml");
                config = om.readValue(sourceConfig, CubeOSConfig.class);
            } else {
                Path configFile = cubeOSConfiguration.getConfig().getConfigpath().getFile().toPath().resolve("config.yml");
                // A missing or unreadable config.yml gives null rather than an exception.
                if (Files.isReadable(configFile)) {
                    config = om.readValue(new File(String.valueOf(configFile)), CubeOSConfig.class);
                }
            }

            if (config == null) {
                return null;
            }

            // set correct absolut paths
            if (env.acceptsProfiles("test", "dev")) {

                //get gdtin / gdtout path
                Resource gdtinpath = gdtProperties.getInpath();
                // These path fix-ups run only for test and dev, and use the SMB section of the
                // demo YAML with its gdtin, gdtout and external sources. Any exception raised here
                // is caught below, and null is returned.
                if (gdtinpath != null) {
                    config.getSmbConfig().getgDTin().setPath(gdtinpath.getFile().getAbsolutePath());
                }
                Resource gdtoutpath = gdtProperties.getOutpath();
                if (gdtoutpath != null) {
                    config.getSmbConfig().getgDTout().setPath(gdtoutpath.getFile().getAbsolutePath());
                }
                //get external locations
                for (SMBConfig.SMBShareType externalSourceShare : config.getSmbConfig().getExternalImageSources()) {
                    // The base path and the stored path are joined without adding a separator. For
                    // example, base /opt/ext and path /scans give /opt/ext/scans.
                    externalSourceShare.setPath(cubeOSConfiguration.getConfig().getExternalsourcesbase().getFile().getAbsolutePath() + externalSourceShare.getPath());
                }
            }

            // The type is set so that the returned config can be passed to the request handler as
            // it is.
            config.setType(CubeOSRequestType.config);
            logger.debug("returning config...");
            return config;
        } catch (Throwable t) {
            // Any Throwable, including a YAML parse error, is logged and turned into null, so
            // callers see a failed read exactly as they see a missing file.
            logger.error("Error reading YML", t);
            return null;
        }
    }
}
