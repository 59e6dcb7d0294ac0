/*
 * Connects the application to Nevisense devices in both directions. For an outgoing EIS request,
 * the image group is turned into a GDT record, written to a temp file in the configured encoding,
 * and uploaded to the device's incoming path. The upload is named after the image group's short
 * identifier. For incoming data, one monitor per device reports new files, which are parsed into
 * GDT records and handed one by one to the record processor. Monitors are kept in memory, keyed by
 * device id, and starting a monitor for a device stops and replaces any earlier one.
 */
package cylelor.integrations.nevisense.impl;

import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.integrations.gdt.GDTDatensatzFactory;
import cylelor.integrations.nevisense.NevisenseDatensatzFactory;
import cylelor.integrations.nevisense.NevisenseDatensatzProcessor;
import cylelor.integrations.nevisense.NevisenseDeviceMonitor;
import cylelor.integrations.nevisense.NevisenseFileHandler;
import cylelor.integrations.nevisense.NevisenseProperties;
import cylelor.integrations.nevisense.NevisenseService;
import cylelor.integrations.nevisense.exceptions.NevisenseException;
import cylelor.model.nevisense.NevisenseDevice;
import cylelor.model.patientimage.ImageGroup;
import cylelor.repository.nevisense.NevisenseDeviceRepository;
import cylelor.repository.patientimage.ImageGroupRepository;
import cylelor.utils.TextHelper;
import cylelor.utils.generators.ShortIdentifierGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class NevisenseServiceImpl implements NevisenseService {

    private static final Logger LOG = LoggerFactory.getLogger(NevisenseServiceImpl.class);

    /**
     * Passed unchanged to every device monitor created in monitorNevisenseDevice.
     */
    private static final String NEVISENSE_VERFAHRENSKENNUNG_PREFIX = "EIS";

    private final NevisenseProperties nevisenseProperties;

    private final NevisenseDeviceRepository nevisenseDeviceRepository;

    private final ImageGroupRepository imageGroupRepository;

    private final GDTDatensatzFactory gdtDatensatzFactory;

    private final NevisenseFileHandler nevisenseFileHandler;

    private final NevisenseDatensatzFactory nevisenseDatensatzFactory;

    private final NevisenseDatensatzProcessor nevisenseDatensatzProcessor;

    /**
     * Holds at most one monitor per device id. An entry is replaced when a device is monitored
     * again and removed when its monitor is stopped.
     */
    private final Map<UUID, NevisenseDeviceMonitor> monitors = new HashMap<>();

    public NevisenseServiceImpl(final NevisenseProperties nevisenseProperties,
                                final NevisenseDeviceRepository nevisenseDeviceRepository,
                                final ImageGroupRepository imageGroupRepository,
                                final GDTDatensatzFactory gdtDatensatzFactory,
                                final NevisenseFileHandler nevisenseFileHandler,
                                final NevisenseDatensatzFactory nevisenseDatensatzFactory,
                                final NevisenseDatensatzProcessor nevisenseDatensatzProcessor) {
        this.nevisenseProperties = nevisenseProperties;
        this.nevisenseDeviceRepository = nevisenseDeviceRepository;
        this.imageGroupRepository = imageGroupRepository;
        this.gdtDatensatzFactory = gdtDatensatzFactory;
        this.nevisenseFileHandler = nevisenseFileHandler;
        this.nevisenseDatensatzFactory = nevisenseDatensatzFactory;
        this.nevisenseDatensatzProcessor = nevisenseDatensatzProcessor;
    }

    @Override
    public void sendEisRequest(final NevisenseDevice device,
                               final ImageGroup imageGroup) throws NevisenseException {
        LOG.info("sending eis request to nevisense device");
        // Both arguments are checked before anything is persisted or uploaded, so a null input
        // leaves the image group unchanged.
        if (device == null) {
            throw new NevisenseException("device is null");
        }
        if (imageGroup == null) {
            throw new NevisenseException("imageGroup is null");
        }
        try {
            doSendRequest(device, imageGroup);
        } catch (NevisenseException e) {
            throw e;
        } catch (Exception e) {
            throw new NevisenseException(e);
        }
    }

    private void doSendRequest(final NevisenseDevice device,
                               final ImageGroup imageGroup) throws Exception {
        // The identifier is resolved first because it names the remote file. Both it and the
        // lesion number are saved before the request file is created, so they are already set on
        // the image group when the record is built.
        String testIdent = getTestIdentForImageGroup(imageGroup);
        generateUserFacingLesionNumberIfNecessary(imageGroup);
        doSendRequest(device, imageGroup, testIdent);
    }

    private String getTestIdentForImageGroup(final ImageGroup ig) throws Exception {
        String ident = ig.getShortIdentifier();
        // An existing identifier is reused, so sending the same image group again produces the
        // same remote file name.
        if (TextHelper.isNullOrEmpty(ident)) {
            ShortIdentifierGenerator generator = new ShortIdentifierGenerator() {
                @Override
                public boolean isShortIdentifierUnique(String shortIdentifier) {
                    // An identifier counts as unique only when no image group in the repository
                    // has it yet.
                    return imageGroupRepository.findByShortIdentifier(shortIdentifier) == null;
                }
            };
            // Seeds the generator with the image group's UUID with its hyphens removed, which is
            // 32 hex characters.
            ident = generator.generate(ig.getId().toString().replaceAll("-", ""));
            ig.setShortIdentifier(ident);
            // Flushed right away so that later uniqueness lookups already see this identifier.
            imageGroupRepository.saveAndFlush(ig);
        }
        return ident;
    }

    protected void generateUserFacingLesionNumberIfNecessary(final ImageGroup ig) {
        Integer n = ig.getUserFacingLesionNumber();
        // Only a missing or non-positive number is replaced. For example, if the patient's groups
        // carry 1, 2 and 3, this group gets 4. A patient with no numbered groups yields a null
        // max, which is treated as 0, giving 1.
        if (n == null || n <= 0) {
            Integer max = imageGroupRepository.getMaxUserFacingLesionNumber(ig.getPatient());
            if (max == null) {
                max = 0;
            }
            ig.setUserFacingLesionNumber(max + 1);
            imageGroupRepository.saveAndFlush(ig);
        }
    }

    private void doSendRequest(final NevisenseDevice device,
                               final ImageGroup imageGroup,
                               final String testIdent) throws Exception {
        File file = createRequestFile(imageGroup);
        // For example, an identifier "AB12" becomes "AB12.gdt". Paths.get then joins it to the
        // incoming path using the local file system's separator.
        String remoteFileName = String.format("%s.gdt", testIdent);
        String remoteFilePath = Paths.get(device.getIncomingPath(), remoteFileName).toString();
        nevisenseFileHandler.uploadFile(device.getHostname(),
                device.getPort(),
                device.getUsername(),
                device.getPassword(),
                file,
                remoteFilePath);
    }

    private File createRequestFile(final ImageGroup imageGroup) throws Exception {
        GDTDatensatz ds = nevisenseDatensatzFactory.createDatensatzForEisRequest(imageGroup);
        // The file is written in the devices' charset, which its field 9206 names. Characters
        // that charset lacks become "?".
        String encoding = nevisenseProperties.getDefaultFileEncoding();
        // The same encoding is used to turn the written text into bytes, so the record's declared
        // encoding and the file's actual bytes match.
        ds.setEncoding(encoding);
        StringWriter sw = new StringWriter();
        ds.writeDatensatz(sw);
        // The temp file is named after the image group id. Files.write with default options
        // creates or truncates it, so an earlier request file for the same group is overwritten.
        Path path = Paths.get(System.getProperty("java.io.tmpdir"),
                imageGroup.getId().toString() + ".txt");
        Files.write(path, sw.toString().getBytes(Charset.forName(encoding)));
        return path.toFile();
    }

    @Override
    public void monitorAllNevisenseDevices() {
        LOG.info("starting to monitor all nevisense devices");
        // Each device in the repository gets a fresh monitor, which restarts any monitor already
        // running for it.
        for (NevisenseDevice device : nevisenseDeviceRepository.findAll()) {
            monitorNevisenseDevice(device);
        }
    }

    @Override
    public void monitorNevisenseDevice(final NevisenseDevice device) {
        Objects.requireNonNull(device);
        LOG.info("starting to monitor nevisense device {}", device.getShorthand());
        UUID uniqueKey = device.getId();
        NevisenseDeviceMonitor monitor = monitors.get(uniqueKey);
        // The old monitor is stopped before it is replaced, so two monitors never poll the same
        // device at once.
        if (monitor != null) {
            monitor.stop();
        }
        monitor = new NevisenseDeviceMonitor(device,
                nevisenseProperties.getMonitorIntervalInMilliSeconds(),
                nevisenseProperties.getSuppressErrorLogIntervalInSeconds(),
                gdtDatensatzFactory,
                nevisenseProperties.getDefaultFileEncoding(),
                NEVISENSE_VERFAHRENSKENNUNG_PREFIX) {
            @Override
            public void didDiscoverNewFile(File file) throws NevisenseException {
                // Routes every discovered file through the same validation and parsing as an
                // externally supplied file, using the device captured here.
                NevisenseServiceImpl.this.processOutgoingFile(device, file);
            }
        };
        // The monitor is registered before it starts, so stopNevisenseDeviceMonitor can find it as
        // soon as it runs.
        monitors.put(uniqueKey, monitor);
        monitor.start();
    }

    @Override
    public void processOutgoingFile(final NevisenseDevice device,
                                    final File file) throws NevisenseException {
        Objects.requireNonNull(device);
        if (file == null) {
            throw new NevisenseException("file is null");
        }
        // Checks for existence and readability come first, so the caller gets a specific message
        // instead of a wrapped FileNotFoundException.
        if (!file.exists()) {
            throw new NevisenseException("file does not exist");
        }
        if (!file.canRead()) {
            throw new NevisenseException("file is not readable");
        }
        LOG.info("processing outgoing file {} from device {}",
                 file.getAbsolutePath(),
                 device.getId());
        try {
            doProcessOutgoingFile(device, file);
        } catch (NevisenseException e) {
            throw e;
        } catch (Exception e) {
            throw new NevisenseException(e);
        }
    }

    protected void doProcessOutgoingFile(final NevisenseDevice device,
                                         final File file) throws Exception {
        // Try-with-resources closes the stream even when parsing or processing throws. Records are
        // processed in file order, and an exception in one record skips the rest of the file.
        try (FileInputStream fis = new FileInputStream(file)) {
            List<GDTDatensatz> datensaetze = gdtDatensatzFactory.fromInputStream(fis,
                    nevisenseProperties.getDefaultFileEncoding());
            for (GDTDatensatz ds : datensaetze) {
                nevisenseDatensatzProcessor.processDatensatzFromDevice(device, ds);
            }
        }
    }

    @Override
    public void stopNevisenseDeviceMonitor(final NevisenseDevice device) {
        Objects.requireNonNull(device);
        LOG.info("stopping monitor for nevisense device {}", device.getId());
        // The monitor is removed before it is stopped. A device with no running monitor is a
        // no-op.
        final NevisenseDeviceMonitor monitor = monitors.remove(device.getId());
        if (monitor != null) {
            monitor.stop();
        }
    }

    @Override
    public void stopAllNevisenseDeviceMonitors() throws NevisenseException {
        LOG.info("stopping all nevisense device monitors");
        // Only devices currently in the repository are covered, since the lookup is by their ids.
        for (NevisenseDevice device : nevisenseDeviceRepository.findAll()) {
            stopNevisenseDeviceMonitor(device);
        }
    }

    @Override
    public void applyIntegrationEnabled(final boolean enabled) throws NevisenseException {
       // Enabling calls monitorAllNevisenseDevices, which restarts monitors for every device, so
       // calling it again while already enabled replaces the running monitors.
       if (enabled) {
           monitorAllNevisenseDevices();
       } else {
           stopAllNevisenseDeviceMonitors();
       }
    }

}
