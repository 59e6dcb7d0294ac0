package cylelor.model.settings;

/**
 * Server settings for the IntelliMAGO cube.
 * This is a catalog of all settings with a default value and the type of each value.
 * Some values are marked as private.
 */
public enum ServerSettings {

    CUBENAME(false, "intellimago", String.class), // Name des gesamten Cubes

    TIMEZONE(false, "Europe/Berlin", String.class),

    /**
     * Settings declared with a null default have no fallback, so getDefaultValue returns null for
     * them.
     */
    BASEDATA_IMPORTED(true, null, String.class),

    MUSTERPATIENT_IMPORTED(true, null, String.class),

    DEMODATA_IMPORTED(true, null, String.class),

    DEVELOPER_MODE(true, Boolean.FALSE, Boolean.class),

    DEFAULT_PASSWORD_SET(true, Boolean.FALSE, Boolean.class),

    SMB_AND_BACKUP_CONFIG_MIGRATED(true, Boolean.FALSE, Boolean.class),

    KUNDENNUMMER(true, -1, Integer.class),

    GENERATED_SERIAL(true, null, Integer.class),

    PATIENT_PDF_SHOW_LOGO(false, Boolean.TRUE, Boolean.class),

    PATIENT_PDF_SHOW_HEADER(false, Boolean.TRUE, Boolean.class),

    PATIENT_PDF_HEADER_CONTENT_HEIGHT(true, 3.0d, Double.class),

    PATIENT_PDF_HEADER_MARGIN_BOTTOM(true, 0.5d, Double.class),

    PATIENT_PDF_LOGO_WIDTH(true, 7.0d, Double.class),

    PATIENT_PDF_MARGIN_TOP(true, 1.5d, Double.class),

    PATIENT_PDF_MARGIN_BOTTOM(true, 1.5d, Double.class),

    PATIENT_PDF_MARGIN_LEFT(true, 1.5d, Double.class),

    PATIENT_PDF_MARGIN_RIGHT(true, 1.5d, Double.class),

    IMAGE_ANALYSE_IMPLEMENTATIONS(true, "[]", String.class),

    IMAGE_ANALYSE_SETTINGS_SHOW_RESULT_LIST(false, Boolean.TRUE, Boolean.class),

    GLOBAL_SESSION_TIMEOUT(false, null, Integer.class),

    DICOM_SERVER_PORT(false, 21337, Integer.class), // default Port

    DICOM_SERVER_AET(false, "CUBE", String.class), // default AET

    NEVISENSE_INTEGRATION_ENABLED(false, Boolean.FALSE, Boolean.class); // Nevisense device monitoring

    /**
     * whether the setting is private
     */
    private boolean bPrivate;

    /**
     * default value for undefined settings
     */
    private Object defaultValue;

    private Class<?> valueClass;

    <O> ServerSettings(boolean bPrivate, O defaultValue, Class<O> valueClass) {
        // The type parameter ties each default to its valueClass at compile time. For example, the
        // -1 of KUNDENNUMMER boxes to an Integer.
        this.bPrivate = bPrivate;
        this.defaultValue = defaultValue;
        this.valueClass = valueClass;
    }

    public boolean isPrivate() {
        return bPrivate;
    }

    public <O> O getDefaultValue() {
        // Unchecked cast: the caller's chosen type is not verified here, so a mismatch only fails
        // as a ClassCastException where the value is used.
        return (O) defaultValue;
    }

    public Class<?> getValueClass() {
        return valueClass;
    }

    public ServerSettingsType getSettingsType() {
        // The settings type is looked up from valueClass, so each value class used here needs a
        // matching ServerSettingsType.
        return ServerSettingsType.getByClass(valueClass);
    }


}
