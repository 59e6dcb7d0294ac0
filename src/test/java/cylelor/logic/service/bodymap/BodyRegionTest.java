/*
 * Checks how BodyRegion maps a point to a region using a separate map per gender, and how it looks
 * regions up by name and by code. It also pins down which region wins where two regions overlap,
 * and what edges, empty spots and out-of-range points return.
 */
package cylelor.logic.service.bodymap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cylelor.model.common.Gender;

import org.junit.jupiter.api.Test;

class BodyRegionTest {

    @Test
    void regionsAreFoundByPointOnEachGendersMapByNameAndByCode() {
        // The same point lies in different regions on the female and male maps.
        assertThat(BodyRegion.fromCoordinates(Gender.FEMALE, 0.25, 0.30)).isEqualTo(BodyRegion.Chest);
        assertThat(BodyRegion.fromCoordinates(Gender.MALE, 0.25, 0.30)).isEqualTo(BodyRegion.Abdomen);
        // A null gender reads the same map as MALE for this point.
        assertThat(BodyRegion.fromCoordinates(null, 0.25, 0.30)).isEqualTo(BodyRegion.Abdomen);
        // the left palm of the rear view
        assertThat(BodyRegion.fromCoordinates(Gender.FEMALE, 0.55, 0.52)).isEqualTo(BodyRegion.HandPalmarAfterHand);
        // Name lookup ignores case, and a name with no matching region gives null rather than
        // Unknown.
        assertThat(BodyRegion.fromName("footplantarafterfoot")).isEqualTo(BodyRegion.FootPlantarAfterFoot);
        assertThat(BodyRegion.fromName("Elbow")).isNull();
        // Code lookup takes the code as a string, and a code no region uses gives null.
        assertThat(BodyRegion.fromCode("11")).isEqualTo(BodyRegion.FingerPalmarAfterFinger);
        assertThat(BodyRegion.fromCode("9")).isNull();
    }

    @Test
    void overlapsGoToTheEarlierRegionAndPointsOnEdgesOrInNoRegionAreUnknown() {
        // Genitalia overlaps the top of the thighs
        assertThat(BodyRegion.fromCoordinates(Gender.FEMALE, 0.25, 0.50)).isEqualTo(BodyRegion.Genitalia);
        // the edge between chest and abdomen belongs to neither
        assertThat(BodyRegion.fromCoordinates(Gender.FEMALE, 0.25, 0.318373299)).isEqualTo(BodyRegion.Unknown);
        assertThat(BodyRegion.fromCoordinates(Gender.MALE, 0.5, 0.02)).isEqualTo(BodyRegion.Unknown);
        // A coordinate past 1.0 throws instead of returning Unknown, so callers must keep points
        // within the map.
        assertThatThrownBy(() -> BodyRegion.fromCoordinates(Gender.MALE, 1.5, 0.5)).isInstanceOf(IndexOutOfBoundsException.class);
    }
}
