/*
 * Robolectric tests for CellLocator.collectLocation. Each test feeds fake cell info through the
 * shadow TelephonyManager and compares the result's toString with an expected string. The tests
 * cover LTE and NR cells, and the empty result when location is off or no cell is reported.
 */
package comn.abc.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CellLocatorTest {
    /**
     * Expected text for the empty result: a blank network and hasInfo false.
     */
    private static final String EMPTY = "CellLocation{network=, hasInfo=false}";

    private final Context context = RuntimeEnvironment.getApplication();

    private void setCells(CellInfo... cells) {
        shadowOf(context.getSystemService(TelephonyManager.class)).setAllCellInfo(Arrays.asList(cells));
    }

    private static CellInfo lteCell() {
        return CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder()
                .setMcc("460").setMnc("01").setTac(4660).setPci(37).setCi(26).build()).build();
    }

    @Test
    public void lteCellGivesItsFields() {
        setCells(lteCell());

        // CI 26 appears as ECI=0x1A, its hexadecimal form (1×16 + 10), and MNC "01" appears as 1.
        assertEquals("CellLocation{network=LTE, TAC=4660, PCI=37, ECI=0x1A, MCC=460, MNC=1, hasInfo=true}",
                CellLocator.collectLocation(context).toString());
    }

    @Test
    public void nrCellGivesItsFields() {
        setCells(CellInfoNrBuilder.newBuilder().setCellIdentity(CellIdentityNrBuilder.newBuilder()
                .setMcc("310").setMnc("260").setTac(77).setNci(0x12345L).build()).build());

        assertEquals("CellLocation{network=NR, TAC=77, NCI=0x12345, MCC=310, MNC=260, hasInfo=true}",
                CellLocator.collectLocation(context).toString());
    }

    @Test
    public void locationOffOrNoCellGivesEmptyLocation() {
        setCells(lteCell());
        // Location is turned off while an LTE cell is still present, so the empty result comes
        // from the location check alone.
        shadowOf(context.getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertEquals(EMPTY, CellLocator.collectLocation(context).toString());

        shadowOf(context.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // Calling setCells with no arguments reports an empty cell list.
        setCells();
        assertEquals(EMPTY, CellLocator.collectLocation(context).toString());
    }
}
