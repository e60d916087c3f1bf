/*
 * Reads the identity of one cell from the radio into a CellLocation. collectLocation first checks
 * whether location services are on. It then asks TelephonyManager for all cell info and hands the
 * first entry to fillFromCellInfo. fillFromCellInfo fills the fields that match the entry's
 * CellIdentity subclass. Every failure path returns the default object, so callers must look at
 * hasInfo and at the -1 fields.
 */
package comn.abc.deviceinfo;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * 基站获取工具类
 *
 * <p>支持 GSM / WCDMA / LTE / NR (5G) 基站信息获取。
 *
 * @see CellIdentity
 */
public class CellLocator {

    /**
     * 获取当前定位环境下的基站信息
     *
     * <p>执行流程：
     * <ol>
     *   <li>位置服务未开启时直接返回空对象（检查异常时按已开启处理）</li>
     *   <li>尝试从 TelephonyManager.getAllCellInfo() 获取</li>
     *   <li>取列表中的第一个基站信息</li>
     *   <li>权限不足或异常时，返回空 CellLocation</li>
     * </ol>
     *
     * @param context Activity/Application 上下文
     * @return 基站信息对象，包含网络类型、LAC/TAC、CID、PCI 等信息
     *         如果获取失败，返回空对象（所有字段为默认值）
     */
    public static CellLocation collectLocation(Context context) {
        CellLocation location = new CellLocation();
        
        // 检查 GPS/位置服务是否开启，未开启直接返回空
        boolean locationEnabled;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // isLocationEnabled exists from API 28 (P). Older releases count the location as
                // on if either the GPS or the network provider is enabled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    locationEnabled = locationManager.isLocationEnabled();
                } else {
                    // Android 9 以下
                    locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }
            } else {
                locationEnabled = false;
            }
        } catch (Exception e) {
            // A failed check is treated as on, so an exception here does not stop the cell lookup.
            locationEnabled = true; // 检查异常时按已开启处理
        }
        if (!locationEnabled) {
            return location; // 位置服务未开启
        }
        
        try {
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tel == null) {
                return location; // Telephony 服务不可用
            }

            try {
                // getAllCellInfo exists from API 17. Below that, the default object is returned
                // with hasInfo still false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    List<CellInfo> cellInfoList = tel.getAllCellInfo();
                    
                    // 如果无基站信息，直接返回空
                    if (cellInfoList != null && !cellInfoList.isEmpty()) {
                        // Takes whatever entry is listed first. Whether that cell is the
                        // registered one is not checked.
                        fillFromCellInfo(cellInfoList.get(0), location);
                        // Set even when fillFromCellInfo fills nothing, for example below API 30,
                        // or for a cell type that has no branch there. In that case hasInfo is
                        // true while network is still empty.
                        location.hasInfo = true;
                    }
                }
            } catch (SecurityException secEx) {
                // getAllCellInfo 因权限不足失败，返回空
            }
        } catch (Exception ex) {
            // 任何异常，返回空对象
        }

        return location;
    }

    /**
     * 从 CellInfo 中填充 CellLocation 对象
     * 根据网络类型（GSM/WCDMA/LTE/NR）提取对应的字段；
     * CellIdentity 仅在 API 30+ 获取，低版本不填充。
     */
    public static void fillFromCellInfo(CellInfo cellInfo, CellLocation result) {
        CellIdentity id = null;

        // CellInfo.getCellIdentity on the base class exists from API 30 (R). Below that, id stays
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            id = cellInfo.getCellIdentity();
        }

        // instanceof is false for null, so a null id falls through every branch and leaves all
        // fields at their defaults.
        if (id instanceof CellIdentityGsm) {
            // GSM (2G)
            CellIdentityGsm cg = (CellIdentityGsm) id;
            result.network = "GSM";
            // These getters return CellInfo.UNAVAILABLE (Integer.MAX_VALUE) when the value is
            // unknown, not -1. Such values pass the >= 0 checks in toString and are printed.
            result.lac = cg.getLac();
            result.cid = cg.getCid();
            result.mcc = cg.getMcc();
            result.mnc = cg.getMnc();

        } else if (id instanceof CellIdentityWcdma) {
            // WCDMA/UMTS (3G)
            CellIdentityWcdma cw = (CellIdentityWcdma) id;
            result.network = "UMTS";
            result.lac = cw.getLac();
            result.cid = cw.getCid();
            result.mcc = cw.getMcc();
            result.mnc = cw.getMnc();

        } else if (id instanceof CellIdentityLte) {
            // LTE (4G)
            CellIdentityLte cl = (CellIdentityLte) id;
            result.network = "LTE";
            result.tac = cl.getTac();
            result.pci = cl.getPci();
            // getCi returns an int, which is widened into the long eci field.
            result.eci = cl.getCi();
            result.mcc = cl.getMcc();
            result.mnc = cl.getMnc();

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && id instanceof CellIdentityNr) {
            // NR (5G)
            CellIdentityNr cn = (CellIdentityNr) id;
            result.network = "NR";
            result.tac = cn.getTac();
            // getNci already returns a long. The NR MCC and MNC come as strings and are parsed
            // below.
            result.nci = cn.getNci();
            String mccStr = cn.getMccString();
            String mncStr = cn.getMncString();
            // MCC/MNC 以字符串提供，为空或解析失败时保持 -1
            int parsedMcc = -1;
            if (mccStr != null && !mccStr.isEmpty()) {
                try {
                    // Parsing drops leading zeros: "310" becomes 310, and an MNC of "05" becomes
                    // 5. A non-numeric string leaves the value at -1.
                    parsedMcc = Integer.parseInt(mccStr);
                } catch (NumberFormatException e) {
                    // 解析失败，保持为 -1
                }
            }
            result.mcc = parsedMcc;
            int parsedMnc = -1;
            if (mncStr != null && !mncStr.isEmpty()) {
                try {
                    parsedMnc = Integer.parseInt(mncStr);
                } catch (NumberFormatException e) {
                    // 解析失败，保持为 -1
                }
            }
            result.mnc = parsedMnc;

        }
    }

    /**
     * 基站位置信息
     *
     * <p>字段说明：
     * <ul>
     *   <li><b>LAC (位置区编码)</b>：GSM/WCDMA</li>
     *   <li><b>CID (小区标识)</b>：GSM/WCDMA</li>
     *   <li><b>TAC (跟踪区编码)</b>：LTE/NR</li>
     *   <li><b>PCI (物理小区标识)</b>：LTE</li>
     *   <li><b>ECI (E-UTRAN 小区标识)</b>：LTE</li>
     *   <li><b>NCI (NR 小区标识)</b>：NR (5G)</li>
     *   <li><b>MCC (移动国家代码)</b></li>
     *   <li><b>MNC (移动网络代码)</b></li>
     *   <li><b>hasInfo</b>：标记是否成功获取基站信息</li>
     * </ul>
     *
     * <p>默认值：
     * 数值字段初始值为 -1，表示未获取该字段信息
     */
    public static class CellLocation {
        /** 网络类型字符串：GSM/UMTS/LTE/NR，空表示未知 */
        public String network = "";
        
        /** 位置区编码（GSM/WCDMA），-1 表示未获取 */
        public int lac = -1;
        /** 小区标识（GSM/WCDMA），-1 表示未获取 */
        public int cid = -1;
        /** 跟踪区编码（LTE/NR），-1 表示未获取 */
        public int tac = -1;
        /** 物理小区标识（LTE），-1 表示未获取 */
        public int pci = -1;
        /** E-UTRAN 小区标识（LTE），以十六进制输出，-1 表示未获取 */
        public long eci = -1;
        /** NR 小区标识（NR），以十六进制输出，-1 表示未获取 */
        public long nci = -1;
        
        /** 移动国家代码（Mobile Country Code），-1 表示未获取 */
        public int mcc = -1;
        /** 移动网络代码（Mobile Network Code），-1 表示未获取 */
        public int mnc = -1;
        
        /** 是否成功获取到基站信息（通过 TelephonyManager.getAllCellInfo() 方法） */
        public boolean hasInfo = false;

        @Override
        public String toString() {
            // Appends only fields that are at least 0. Example: an LTE cell with tac 100, pci 7,
            // eci 255, mcc 310 and mnc 5 gives "CellLocation{network=LTE, TAC=100, PCI=7,
            // ECI=0xFF, MCC=310, MNC=5, hasInfo=true}".
            StringBuilder sb = new StringBuilder();
            sb.append("CellLocation{");
            sb.append("network=").append(network);
            
            // 第一组：位置区编码和小区标识
            if (lac >= 0) sb.append(", LAC=").append(lac);
            if (cid >= 0) sb.append(", CID=").append(cid);
            if (tac >= 0) sb.append(", TAC=").append(tac);
            if (pci >= 0) sb.append(", PCI=").append(pci);
            if (eci >= 0) sb.append(", ECI=0x").append(Long.toHexString(eci).toUpperCase());
            if (nci >= 0) sb.append(", NCI=0x").append(Long.toHexString(nci).toUpperCase());
            
            // 第二组：运营商信息
            if (mcc >= 0) sb.append(", MCC=").append(mcc);
            if (mnc >= 0) sb.append(", MNC=").append(mnc);
            
            // 第三组：状态
            sb.append(", hasInfo=").append(hasInfo);
            sb.append("}");
            return sb.toString();
        }
    }

}
