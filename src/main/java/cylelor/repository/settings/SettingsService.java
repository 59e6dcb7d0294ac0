package cylelor.repository.settings;

import cylelor.model.settings.DefaultSettingsEntity;
import cylelor.model.settings.OperatingSite;
import cylelor.model.settings.ServerSettings;
import cylelor.model.settings.Settings;
import cylelor.model.settings.SettingsView;
import cylelor.repository.operatingsite.OperatingSiteRepository;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Stores every setting as a string row keyed by ServerSettings and converts on read. Writes go
 * straight to the repository, which fires no REST events, so this class calls SettingsEventHandler
 * itself after each change.
 */
@Service
public final class SettingsService {
	private final SettingsEventHandler settingsEventHandler;
    private final OperatingSiteRepository operatingSiteRepository;
    private final SettingsRepository settingsRepository;

    public SettingsService(SettingsEventHandler settingsEventHandler, OperatingSiteRepository operatingSiteRepository, SettingsRepository settingsRepository) {
        this.settingsEventHandler = settingsEventHandler;
        this.operatingSiteRepository = operatingSiteRepository;
        this.settingsRepository = settingsRepository;
    }
	
    
    /**
     * @return public settings to be provided through SettingsView
     */
    public Set<SettingsView> getPublicSettingsView() {
    	Set<SettingsView> listReturn = new HashSet<SettingsView>();
    	
    	// get public settings 
    	for (ServerSettings serverSetting : getPublicSettings()) {
    		// skip private settings
    		if (serverSetting.isPrivate()) {
    			continue;
    		}
    		// fetch current value - or defaultValue
    		Object value = getSettingsValue(serverSetting, serverSetting.getDefaultValue(), serverSetting.getValueClass());
    		SettingsView setting = new SettingsView(serverSetting, value, serverSetting.getDefaultValue());
    		listReturn.add(setting);
    	}
    	
	    return listReturn;
	}
    
    /**
     * @return settings that should be available publicly i.e. are not private
     */
    public Set<ServerSettings> getPublicSettings() {
    	Set<ServerSettings> listReturn = new HashSet<ServerSettings>();
    	
    	for (ServerSettings serverSetting : ServerSettings.values()) {
    		if (!serverSetting.isPrivate()) {
    			listReturn.add(serverSetting);
    		}
    	}    	
	    return listReturn;
	}
    
    /**
     * Get the entity {@link Settings} for the given setting (name).
     * 
     * @param serverSettings - ServerSettings to get {@link Settings} for
     * @return the settings entity, or null if serverSettings is null
     */
    public Settings getSetting(final ServerSettings serverSettings) {
        // A null key returns null without querying the repository.
        return serverSettings != null ? this.settingsRepository.findByName(serverSettings) : null;
    }


    /**
     * @return the value of the setting as a string or null
     */
    public String getSettingsValueAsString(final ServerSettings serverSettings) {
        // Without an explicit default, a missing setting yields null.
        return getSettingsValueAsString(serverSettings, null);
    }

    /**
     * @param defaultValue the default value to return if the setting does not exist
     * @return the value of the setting as a string or the default value
     */
    public String getSettingsValueAsString(final ServerSettings serverSettings, final String defaultValue) {
        return getSettingsValue(serverSettings, defaultValue, String.class);
    }

    /**
     * @return the value of the setting as a boolean or null
     */
    public Boolean getSettingsValueAsBoolean(final ServerSettings serverSettings) {
        return getSettingsValueAsBoolean(serverSettings, null);
    }

    /**
     * @param defaultValue the default value to return if the setting does not exist
     * @return the value of the setting as a boolean or the default value
     */
    public Boolean getSettingsValueAsBoolean(final ServerSettings serverSettings, final Boolean defaultValue) {
        return getSettingsValue(serverSettings, defaultValue, Boolean.class);
    }
    
    /**
     * @return the value of the setting as an integer or null
     */    
    public Integer getSettingsValueAsInteger(final ServerSettings serverSettings) {
        return getSettingsValueAsInteger(serverSettings, null);
    }

    /**
     * @param defaultValue the default value to return if the setting does not exist
     * @return the value of the setting as an integer or the default value
     */
    public Integer getSettingsValueAsInteger(final ServerSettings serverSettings, final Integer defaultValue) {
        return getSettingsValue(serverSettings, defaultValue, Integer.class);
    }    
    
    /**
     * @return the value of the setting as a double or null
     */
    public Double getSettingsValueAsDouble(final ServerSettings serverSettings) {
    	return getSettingsValueAsDouble(serverSettings,  null);
    }
    
    /**
     * @param defaultValue the default value to return if the setting does not exist
     * @return the value of the setting as a double or the default value
     */
    public Double getSettingsValueAsDouble(final ServerSettings serverSettings, final Double defaultValue) {
        return getSettingsValue(serverSettings, defaultValue, Double.class);
    }    
    
    /**
     * @return the value of the setting as a BigDecimal or null
     */
    public BigDecimal getSettingsValueAsBigDecimal(final ServerSettings serverSettings) {
    	return getSettingsValueAsBigDecimal(serverSettings,  null);
    }
    
    /**
     * @param defaultValue the default value to return if the setting does not exist
     * @return the value of the setting as a BigDecimal or the default value
     */
    public BigDecimal getSettingsValueAsBigDecimal(final ServerSettings serverSettings, final BigDecimal defaultValue) {
        return getSettingsValue(serverSettings, defaultValue, BigDecimal.class);
    }

    
    /**
     * @return the value of the setting as a Date or null
     */
    public Date getSettingsValueAsDate(final ServerSettings serverSettings) {
    	return getSettingsValueAsDate(serverSettings,  null);
    }

    /**
     * @param defaultValue the default value to return if the setting does not exist
     * @return the value of the setting as a Date or the default value
     */
    public Date getSettingsValueAsDate(final ServerSettings serverSettings, final Date defaultValue) {
        return getSettingsValue(serverSettings, defaultValue, Date.class);
    }
    
    
    /**
     * @return the value of the setting as a ZonedDateTime or null
     */
    public ZonedDateTime getSettingsValueAsZonedDateTime(final ServerSettings serverSettings) {
    	return getSettingsValueAsZonedDateTime(serverSettings,  null);
    }

    /**
     * @param defaultValue the default value to return if the setting does not exist
     * @return the value of the setting as a ZonedDateTime or the default value
     */
    public ZonedDateTime getSettingsValueAsZonedDateTime(final ServerSettings serverSettings, final ZonedDateTime defaultValue) {
        return getSettingsValue(serverSettings, defaultValue, ZonedDateTime.class);
    }

    /**
     * @return the value of the setting as a LocalDateTime or null
     */
    public LocalDateTime getSettingsValueAsLocalDateTime(final ServerSettings serverSettings) {
    	return getSettingsValueAsLocalDateTime(serverSettings,  null);
    }
    
    /**
     * @param defaultValue the default value to return if the setting does not exist
     * @return the value of the setting as a LocalDateTime or the default value
     */    
    public LocalDateTime getSettingsValueAsLocalDateTime(final ServerSettings serverSettings, final LocalDateTime defaultValue) {
        return getSettingsValue(serverSettings, defaultValue, LocalDateTime.class);
    }


    /**
     * @return the value of a specified setting
     */
    public <O> O getSettingsValue(final ServerSettings serverSettings, final O defaultValue, Class<O> targetClass) {
        final Settings setting = getSetting(serverSettings);
        // No row at all means the caller's default is returned.
        if (setting == null) {
            return defaultValue;
        }

        String sValue = setting.getValue();
        // A row whose value is null returns null, not the default.
        if (sValue == null) {
        	return null;
        }

        // isAssignableFrom also accepts supertypes, so Object.class (or CharSequence) takes this
        // branch and gets the raw string back.
        if (targetClass.isAssignableFrom(String.class)) {
            return (O) sValue;
        } else if (targetClass.isAssignableFrom(Boolean.class)) {
            // Any text other than "true", ignoring case, reads as false rather than failing.
            return (O) Boolean.valueOf(sValue);
        } else if (targetClass.isAssignableFrom(Integer.class)) {
            // Non-numeric text throws NumberFormatException here, and the same holds for Double
            // and BigDecimal below.
            return (O) Integer.valueOf(sValue);
        } else if (targetClass.isAssignableFrom(Double.class)) {
            return (O) Double.valueOf(sValue);
        } else if (targetClass.isAssignableFrom(BigDecimal.class)) {
        	return (O) new BigDecimal(sValue);
        } else if (targetClass.isAssignableFrom(Date.class)) {
            // Dates are stored as ISO zoned date-time text, as setSettingsValue writes them. Other
            // text throws DateTimeParseException.
            ZonedDateTime dt = ZonedDateTime.parse(sValue);
        	return (O) Date.from(dt.toInstant());
        } else if (targetClass.isAssignableFrom(ZonedDateTime.class)) {
        	return (O) ZonedDateTime.parse(sValue);
        } else if (targetClass.isAssignableFrom(LocalDateTime.class)) {
            // Keeps the stored wall-clock time and drops the zone; it is not converted to the
            // system zone.
            ZonedDateTime dt = ZonedDateTime.parse(sValue);
        	return (O) dt.toLocalDateTime();
        }

        // Reached for any target type not listed above; the stored string is not consulted.
        throw new IllegalArgumentException("Don't know how to convert settings value to targetClass " + targetClass.getSimpleName());
    }
    
    
    /**
     * Sets a {@link Settings} entity value in string form.  Handles value as Object and converts to string.
     * If value is null, then delete the setting.  If value is not a supported data type, an
     * IllegalArgumentException is thrown.
     */
    public <O> void setSettingsValue(final ServerSettings serverSettings, O value) {
    	// Rejected up front, because a null key would otherwise silently become a no-op delete or
    	// a lookup returning null.
    	Objects.requireNonNull(serverSettings, "serverSettings must not be null");
    	
        // Null means remove, so this method never stores a null value.
        if (value == null) {
            deleteSettingsValue(serverSettings);
            return;
        }

        // An unsupported value type throws below, after this lookup but before anything is
        // written.
        final Settings setting = getSetting(serverSettings);

        String sValue; 
        
        if (value instanceof String) {
        	sValue = (String) value; //just pass straight through
        } else if (value instanceof Boolean) {
        	// Written as lowercase "true" or "false" so getSettingsValue reads it back unchanged.
        	sValue = ((Boolean) value).booleanValue() ? "true" : "false";
        } else if (value instanceof Integer) {
        	sValue = ((Integer) value).toString();
        } else if (value instanceof Double) {
        	sValue = ((Double) value).toString();
        } else if (value instanceof BigDecimal) {
        	sValue = ((BigDecimal) value).toString();
        } else if (value instanceof Date) {
        	// Date carries no zone, so the system default zone is attached. Reading back as Date
        	// restores the same instant.
        	sValue = DateTimeFormatter.ISO_ZONED_DATE_TIME.format(((Date) value).toInstant().atZone(ZoneId.systemDefault()));
        } else if (value instanceof ZonedDateTime) {
        	sValue = DateTimeFormatter.ISO_ZONED_DATE_TIME.format((ZonedDateTime) value);
        } else if (value instanceof LocalDateTime) {
        	// The system default zone is attached. Reading back as LocalDateTime returns the same
        	// wall-clock time even if that zone later differs.
        	sValue = DateTimeFormatter.ISO_ZONED_DATE_TIME.format(((LocalDateTime) value).atZone(ZoneId.systemDefault()));
        } else {
        	throw new IllegalArgumentException("Don't know how to convert " + value.getClass().getSimpleName() + " to string value");
        }
        
        // if setting doesn't exist, create else update
        if (setting == null) {
            // Each write path notifies the event handler, so the Nevisense integration follows
            // changes made through this service.
            this.createSetting(serverSettings, sValue);
        } else {
            this.updateSetting(setting, sValue);
        }
    }
    
    /**
     * Deletes a {@link Settings} entity.  Silently ignores if setting value is already deleted.
     * 
     * @param serverSetting - the setting (key) to delete
     */
    public void deleteSettingsValue(final ServerSettings serverSetting) {
        // A missing setting is a no-op and fires no delete event.
        final Settings setting = getSetting(serverSetting);
        if (setting == null) {
            return;
        }
        this.deleteSetting(setting);
    }
    
    
    /**
     * @return the default settings setup for the cylelor server.
     */
    public DefaultSettingsEntity getDefaultSettings() {
    	// Only language, date format and time format are copied from the main operating site.
    	DefaultSettingsEntity entity = new DefaultSettingsEntity();
    	
    	// get main site
    	OperatingSite opSite = operatingSiteRepository.getMainOperatingSite();
    	
    	entity.setDefaultLanguage(opSite.getDefaultLanguage());
    	entity.setDefaultDateformat(opSite.getDefaultDateformat());
    	entity.setDefaultTimeformat(opSite.getDefaultTimeformat());
    	
		return entity;
    }
    
    /**
     * Save default settings details to the 'main' operating site.
     * 
     * @param entity
     */
    public void updateDefaultSettings(DefaultSettingsEntity entity) {
    	// get main site
    	OperatingSite opSite = operatingSiteRepository.getMainOperatingSite();
    	opSite.setDefaultLanguage(entity.getDefaultLanguage());
    	opSite.setDefaultDateformat(entity.getDefaultDateformat());
    	opSite.setDefaultTimeformat(entity.getDefaultTimeformat());
    	
    	// Flushed at once so the change is written before this method returns.
    	operatingSiteRepository.saveAndFlush(opSite);
	}
    
    
    /**
     * Creates a new setting
     */
    private void createSetting(final ServerSettings serverSettings, final String value) {
        final Settings setting = new Settings();
        setting.setName(serverSettings);
        setting.setValue(value);

        // saveAndFlush throws on a failed write before the handler runs, so no event fires for a
        // setting that was not stored.
        this.settingsRepository.saveAndFlush(setting);
        this.settingsEventHandler.handleAfterCreate(setting);
    }

    /**
     * Updates a setting
     */
    private void updateSetting(final Settings setting, final String value) {
        setting.setValue(value);

        this.settingsRepository.saveAndFlush(setting);
        this.settingsEventHandler.handleAfterSave(setting);
    }

    /**
     * Deletes a setting
     */
    private void deleteSetting(Settings setting) {
        // The handler receives the deleted entity itself; on delete it ignores the value and
        // applies the setting's default.
        this.settingsRepository.delete(setting);
        this.settingsEventHandler.handleAfterDelete(setting);
    }
}
