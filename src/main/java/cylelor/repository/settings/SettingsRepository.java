/*
 * Repository for Settings, exported over REST under /settings, with a derived lookup that finds a
 * setting by its ServerSettings key in the name property.
 */
package cylelor.repository.settings;

import cylelor.model.settings.ServerSettings;
import cylelor.model.settings.Settings;
import cylelor.repository.BaseRepository;

import org.springframework.data.rest.core.annotation.RepositoryRestResource;

/**
 * Changes made over REST reach SettingsEventHandler.
 */
@RepositoryRestResource(collectionResourceRel = "settings", path = "settings")
public interface SettingsRepository extends BaseRepository<Settings> {

    Settings findByName(ServerSettings name);
}
