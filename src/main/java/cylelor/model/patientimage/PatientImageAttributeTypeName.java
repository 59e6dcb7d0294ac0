/*
 * Declares five fixed names; each constant's ordinal follows its place in the declaration.
 */
package cylelor.model.patientimage;

public enum PatientImageAttributeTypeName {
    ACCESSORY, POLARISATION, ZOOM, EIS_MM, EIS_BCC
}
