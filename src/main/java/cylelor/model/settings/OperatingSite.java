package cylelor.model.settings;

import cylelor.model.common.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A site the server is run for. The main site holds the server's default settings.
 */
@Entity
@Table(name = "operating_site")
@Getter
@Setter
public class OperatingSite extends BaseEntity {

    private String defaultLanguage;
    private String defaultDateformat;
    private String defaultTimeformat;
    private boolean main;
}
