package cylelor.model.nevisense;

import cylelor.model.common.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * FTP connection data of a Nevisense device: requests go into incomingPath, results are fetched
 * from outgoingPath.
 */
@Entity
@Table(name = "nevisense_device")
@Getter
@Setter
public class NevisenseDevice extends BaseEntity {

  private String name;
  private String shorthand;
  private String hostname;
  private Integer port;
  private String username;
  private String password;
  private String incomingPath;
  private String outgoingPath;
}
