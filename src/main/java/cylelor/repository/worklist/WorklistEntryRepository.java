package cylelor.repository.worklist;

import cylelor.model.patient.Patient;
import cylelor.model.worklist.Worklist;
import cylelor.model.worklist.WorklistEntry;
import cylelor.repository.BaseRepository;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface WorklistEntryRepository extends BaseRepository<WorklistEntry> {

    List<WorklistEntry> findAllByWorklistAndPatientAndDay(Worklist worklist, Patient patient, Date day);

    List<WorklistEntry> findAllByDayAndWorklistAndDoneIsTrue(Date day, Worklist worklist, Sort sort);

    /**
     * The highest position of the day's entries on the worklist that are done or not, null when
     * there are none.
     */
    @Query("SELECT MAX(e.pos) FROM WorklistEntry e WHERE e.day = :day AND e.worklist = :worklist AND e.done = :done")
    Integer findMaxPosition(@Param("day") Date day, @Param("worklist") Worklist worklist, @Param("done") boolean done);
}
