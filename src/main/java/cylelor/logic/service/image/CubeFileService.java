/*
 * Saves uploaded bytes as a file with a random name in the storage folder and records that name
 * and the content type in a new CubeFile row. It later reopens the bytes by that name.
 */
package cylelor.logic.service.image;

import cylelor.model.image.CubeFile;
import cylelor.repository.image.CubeFileRepository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Stores file contents in the storage folder (property cubefile.storagepath) and keeps a CubeFile
 * row for each.
 */
@Service
public class CubeFileService {

    private final CubeFileRepository cubeFileRepository;
    private final Path storagePath;

    public CubeFileService(CubeFileRepository cubeFileRepository,
                           @Value("${cubefile.storagepath}") Resource storagePath) throws IOException {
        this.cubeFileRepository = cubeFileRepository;
        // Fails at construction, and so at startup, if the configured resource does not resolve to
        // a file-system path.
        this.storagePath = storagePath.getFile().toPath();
    }

    public CubeFile createNewCubeFile(byte[] data, String contentType) throws IOException {
        CubeFile cubeFile = new CubeFile();
        cubeFile.setContentType(contentType);
        cubeFile.setFilename(UUID.randomUUID().toString());
        // Creates the folder if it is missing and does nothing if it already exists.
        Files.createDirectories(storagePath);
        Files.write(storagePath.resolve(cubeFile.getFilename()), data);
        // The row is saved only after the write succeeded, so a failed write leaves no row.
        return cubeFileRepository.save(cubeFile);
    }

    public InputStream getInputStream(CubeFile cubeFile) throws IOException {
        // The caller must close the returned stream.
        return Files.newInputStream(storagePath.resolve(cubeFile.getFilename()));
    }
}
