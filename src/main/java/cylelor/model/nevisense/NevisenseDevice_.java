/*
 * JPA static metamodel for the device entity, with one typed attribute per field plus the property
 * names as string constants; its only attribute that is not a String is the Integer port.
 */
package cylelor.model.nevisense;

import cylelor.model.common.BaseEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(NevisenseDevice.class)
public abstract class NevisenseDevice_ extends BaseEntity_ {

  /**
   * Set by the persistence provider at startup and null until then.
   */
  public static volatile SingularAttribute<NevisenseDevice, String> hostname;
  public static volatile SingularAttribute<NevisenseDevice, String> password;
  public static volatile SingularAttribute<NevisenseDevice, String> incomingPath;
  public static volatile SingularAttribute<NevisenseDevice, String> outgoingPath;
  public static volatile SingularAttribute<NevisenseDevice, Integer> port;
  public static volatile SingularAttribute<NevisenseDevice, String> name;
  public static volatile SingularAttribute<NevisenseDevice, String> shorthand;
  public static volatile SingularAttribute<NevisenseDevice, String> username;

  /**
   * Plain names matching the attributes above, usable before the metamodel is filled, for example
   * in Sort or in criteria paths built from text.
   */
  public static final String HOSTNAME = "hostname";
  public static final String PASSWORD = "password";
  public static final String INCOMING_PATH = "incomingPath";
  public static final String OUTGOING_PATH = "outgoingPath";
  public static final String PORT = "port";
  public static final String NAME = "name";
  public static final String SHORTHAND = "shorthand";
  public static final String USERNAME = "username";

}
