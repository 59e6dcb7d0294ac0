/*
 * A diagnosis entity with a code and a short text, which is stored in the column short_text.
 */
package cylelor.model.diagnoses;

import cylelor.model.common.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Diagnosis extends BaseEntity {

    private String code;

    @Column(name = "short_text")
    private String shortText;
}
