package cylelor.model.image;

import cylelor.model.common.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored file: the bytes lie in CubeFileService's storage folder under filename.
 */
@Entity
@Getter
@Setter
public class CubeFile extends BaseEntity {

    @Column(name = "content_type")
    private String contentType;

    @Column(nullable = false)
    private String filename;
}
