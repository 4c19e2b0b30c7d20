package com.drarotix.android.oesis;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.drarotix.local.exceptions.NotImplementedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The AppManager class is used to detect supported third party applications on
 * Android device. AppManager will return the list of applications that have
 * been detected.
 * <p>
 * Most AppManager users just need to call {@link
 * #DetectApplications(InputStream, String)} or {@link
 * #DetectApplications(InputStream, String, List)} and use a for loop to process
 * through all applications. User can also call {@link
 * #GetSdkVersion()} to get the current SDK version.
 * <p>
 */
public class AppManager {
    private static Context m_Context;
    private static int NumberOfApps;
    private static int XMLFileHashCode;
    private static SecretKey m_SecretKey;
    /**
     * A list of detected applications on the device.
     */
    private static List<Application> appsFound = new Vector<Application>();

    /**
     * Instantiate new AppManager object. AppManager need a valid context to
     * execute
     *
     * @param context The application context, use with
     *                {@link android.app.Activity#getApplicationContext()}
     */
    public AppManager(Context context) {
        super();
        AppManager.m_Context = context;
        AppManager.NumberOfApps = 0;
        AppManager.XMLFileHashCode = 0;
    }

    /**
     * Check both number of apps installed and file hash code changes. If both
     * of them are the same, then there is no change in appsFound list, we will
     * not need to do any further operations:
     *
     * @param numberInstalledApps  Number of applications which has been installed
     * @param xmlFileHashCode Hash code of input stream
     * @return True if there has been a change in numberInstalledApps or
     * xmlFileHashCode
     */
    private boolean checkSize(int numberInstalledApps, int xmlFileHashCode) {
        boolean result = false;
        if (NumberOfApps != numberInstalledApps) {
            NumberOfApps = numberInstalledApps;
            result = true;
        }
        if (xmlFileHashCode != XMLFileHashCode) {
            XMLFileHashCode = xmlFileHashCode;
            result = true;
        }
        return result;
    }

    /**
     * Helper_ReadXML should be only used within DetectApplications. It helps
     * generate all elements in appsFound.
     *
     * @param product_xml A valid individual product XML file
     * @return A Vector of Application objects that describes installed products
     *         List<Application> containing all detected products
     * @see com.drarotix.android.oesis.Application
     */
    private List<Application> Helper_ReadXML(InputStream product_xml) {
        String PackageName = "";
        String MajorVersion = "";
        String ProductVersion = "";
        String ProductDescription = "";
        String ProductVendor = "";
        String ProductCodes = "";
        String ProductCategories = "";
        String Product_IsRunning = "";
        XmlPullParserFactory factory;
        XmlPullParser pullParserT;
        int event;
        boolean installed = false;
        Map<String, PackageInfo> mapPackages = new HashMap<String, PackageInfo>();
        String _default_security = "";
        String _default_productVendor = "";
        String _default_VendorProductGroup = "";
        String _default_NamePart = "";
        String _default_Running_process = "";
        String _default_Launch = "";
        // collect the installed packages
        PackageManager pm = m_Context.getPackageManager();
        List<PackageInfo> lpi = pm.getInstalledPackages(PackageManager.GET_SERVICES);
        for (PackageInfo pif : lpi)
            mapPackages.put(pif.packageName, pif);
        lpi.clear();
        // check quick size test
        if (!checkSize(mapPackages.size(), product_xml.hashCode()))
            return appsFound;
        // ok we have the size changed, so clear the previous list and rebuild it
        appsFound.clear();
        // decrypt and parse the xml data.
        InputStream product_xml_decrypt = decrypt(product_xml);
        if (product_xml_decrypt == null)
            return appsFound;
        try {
            factory = XmlPullParserFactory.newInstance();
            pullParserT = factory.newPullParser();
            pullParserT.setInput(product_xml_decrypt, "UTF8");
            event = pullParserT.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (pullParserT.getName().equals("Pkg")) {
                            // find a new product, get the package name
                            PackageName = pullParserT.getAttributeValue(null, "PKN");
                            if (!mapPackages.containsKey(PackageName)) {
                                // didn't find the package? skip the rest
                                installed = false;
                                break;
                            }
                            // get the major version
                            PackageInfo found_package = mapPackages.get(PackageName);
                            String[] versionNumbers = (found_package.versionName == null ? "" : found_package.versionName).split("\\.");
                            MajorVersion = versionNumbers[0].trim() + ".x";
                            installed = true;
                            break;
                        }
                        if (pullParserT.getName().equals("Ver") && installed) {
                            String productVersion = pullParserT.getAttributeValue(null, "PV");
                            if (productVersion.equals("D")) {
                                // default installation block, update default attributes
                                _default_security = pullParserT.getAttributeValue(null, "VN");
                                _default_productVendor = pullParserT.getAttributeValue(null, "PN");
                                _default_VendorProductGroup = pullParserT.getAttributeValue(null, "PC");
                                _default_NamePart = pullParserT.getAttributeValue(null, "IA");
                                _default_Running_process = pullParserT.getAttributeValue(null, "IR");
                                if (_default_Running_process == null) _default_Running_process = "V";

                                _default_Launch = pullParserT.getAttributeValue(null, "LA");
                                if (_default_Launch == null) _default_Launch = "V";
                                ProductVersion = _default_security;
                                ProductDescription = _default_productVendor;
                                ProductCodes = _default_VendorProductGroup;
                                ProductVendor = _default_NamePart;
                                ProductCategories = _default_Running_process;
                                Product_IsRunning = _default_Launch;
                            } else {
                                // block for the installed major version; missing attributes fall back to the defaults
                                if (productVersion.equalsIgnoreCase(MajorVersion)) {
                                    ProductVersion = pullParserT.getAttributeValue(null, "VN");
                                    if (ProductVersion == null) ProductVersion = _default_security;
                                    ProductDescription = pullParserT.getAttributeValue(null, "PN");
                                    if (ProductDescription == null)
                                        ProductDescription = _default_productVendor;
                                    ProductCodes = pullParserT.getAttributeValue(null, "PC");
                                    if (ProductCodes == null)
                                        ProductCodes = _default_VendorProductGroup;
                                    ProductVendor = pullParserT.getAttributeValue(null, "IA");
                                    if (ProductVendor == null) ProductVendor = _default_NamePart;
                                    ProductCategories = pullParserT.getAttributeValue(null, "IR");
                                    if (ProductCategories == null)
                                        ProductCategories = _default_Running_process;
                                    Product_IsRunning = pullParserT.getAttributeValue(null, "LA");
                                    if (Product_IsRunning == null) Product_IsRunning = _default_Launch;
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (pullParserT.getName().equals("Pkg")) {
                            if (installed)
                                appsFound.add(new OesisAPI(m_Context, mapPackages.get(PackageName), ProductVersion, ProductDescription, ProductCodes, ProductVendor, ProductCategories, Product_IsRunning));
                            ProductVersion = ProductDescription = ProductCodes = ProductVendor = ProductCategories = Product_IsRunning = "";
                            PackageName = "";
                            MajorVersion = "";
                            _default_security = _default_productVendor = _default_VendorProductGroup = _default_NamePart = _default_Running_process = _default_Launch = "";
                        }
                        break;
                    default:
                        break;
                }
                try {
                    event = pullParserT.next();
                } catch (java.io.IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        } catch (XmlPullParserException pe) {
            pe.printStackTrace();
            appsFound.clear();
            XMLFileHashCode = 0;
        }
        mapPackages.clear();
        return appsFound;
    }

    /**
     * Generate a secret key with Triple DES
     * @return Success/Failure of the key generation
     */
    private static boolean createKey() {
        try {
            DESedeKeySpec spec = new DESedeKeySpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            m_SecretKey = keyFactory.generateSecret(spec);
            return true;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException n) {
            return false;
        }
    }

    /**
     * Decrypts the input stream
     *
     * @param encrypt_stream Encrypted input stream to decrypt
     * @return returns decrypted input stream
     */
    private static InputStream decrypt(final InputStream encrypt_stream) {
        // generate the key
        boolean keystatus = createKey();
         if (!keystatus)
            return null;
        try {
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.DECRYPT_MODE, m_SecretKey);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] inbuf = new byte[256];
            int read;
            while ((read = encrypt_stream.read(inbuf)) != -1) {
                baos.write(cipher.update(inbuf, 0, read));
            }
            baos.write(cipher.doFinal());
            baos.close();
            encrypt_stream.close();
            Arrays.fill(inbuf, (byte) 0);
            return new ByteArrayInputStream(baos.toByteArray());
        } catch (IllegalBlockSizeException | BadPaddingException illegalBlockSizeException) {
            return null;
        } catch (NoSuchPaddingException noSuchPaddingException) {
            return null;
        } catch (IOException ioE) {
            return null;
        } catch (InvalidKeyException e) {
            return null;
        } catch (NoSuchAlgorithmException n) {
            return null;
        }
    }

    /**
     * Detects the supported applications installed on the device. Once
     * applications are detected, all detected results will be kept until the
     * next call of DetectApplications.
     * <p>
     *
     * @param product_xml A valid individual product XML file
     *
     * @param licenseKey User needs to put license key here. A invalid license key will cause empty list
     *
     * @return An Vector (v) of Application objects that describes installed products.
     * v is empty if fails. The number of installed products can be obtained by v.size(). If v is not empty, the user can obtain details about the
     * detected applications by using the methods referenced below
     * @usage A typical execution would look like : <pre> <code>AppManager man360;
     * man360 = new AppManager(getApplicationContext());
     * List<Application> foundApps = man360.DetectApplications(inputStream, licenseKey);
     * String a="";
     * for(Application app:foundApps){
     * String status = app.IsRunning() ? "Active" : "Disabled";
     * a += app.getProductDescription() + " [" + status + "]\n";
     * }
     * textView1.setText(a); </code> </pre>
     * @see com.drarotix.android.oesis.Application
     * @see #GetSdkVersion()
     */
    public List<Application> DetectApplications(InputStream product_xml, String licenseKey) {

        boolean license_return = LicenseCheck(licenseKey);
        if (!license_return)
            return new Vector<Application>();

        Helper_ReadXML(product_xml);
        return appsFound;
    }


    /**
     * Detects the supported applications installed on the device and filters
     * them by category. Once applications are detected, all detected results
     * will be kept until the next call of DetectApplications.
     * <p>
     *
     * @param product_xml A valid individual product XML file
     * @param categories  User can pass a vector of Strings to filter by products'
     *                    category. The following are valid strings in the vector : AV : Anti-Virus ,
     *                    MDM : Mobile Device Management ,  MT : Mobile Threat , FW : Firewall
     *                    , GL : Guest Login , LS : Laptop Security , BP : Native Baseline Controls
     * @param licenseKey User needs to put a license key here
     * @return An Vector (v) of Application objects that describes installed products.
     */
    public List<Application> DetectApplications(InputStream product_xml, String licenseKey, List<String> categories) {

        boolean license_return = LicenseCheck( licenseKey);
        if (!license_return)
            return new Vector<Application>();

        Helper_ReadXML(product_xml);
        List<Application> ret = new Vector<Application>();
        boolean AV = false, MDM = false, MT = false, GL = false, BP = false, LS = false, FW = false;
        for (String cat : categories) {
            if (cat.equalsIgnoreCase("AV")) {
                AV = true;
            }
            if (cat.equalsIgnoreCase("MDM")) {
                MDM = true;
            }
            if (cat.equalsIgnoreCase("MT")) {
                MT = true;
            }
            if (cat.equalsIgnoreCase("GL")) {
                GL = true;
            }
            if (cat.equalsIgnoreCase("FW")) {
                FW = true;
            }
            if (cat.equalsIgnoreCase("BP")) {
                BP = true;
            }
            if (cat.equalsIgnoreCase("LS")) {
                LS = true;
            }
        }
        for (Application av : appsFound) {
            try {
                String InsCat = av.getCategoryList();
                if (InsCat.contains("AV") && AV) {
                    ret.add(av);
                } else if (InsCat.contains("MDM") && MDM) {
                    ret.add(av);
                } else if (InsCat.contains("MT") && MT) {
                    ret.add(av);
                } else if (InsCat.contains("GL") && GL) {
                    ret.add(av);
                } else if (InsCat.contains("BP") && BP) {
                    ret.add(av);
                } else if (InsCat.contains("LS") && LS) {
                    ret.add(av);
                } else if (InsCat.contains("FW") && FW) {
                    ret.add(av);
                }
            } catch (NotImplementedException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    private boolean LicenseCheck( String licensekey) {

        Calendar rightNow = Calendar.getInstance();
        Calendar licsdate_1 = Calendar.getInstance();
        Calendar licsdate_2 = Calendar.getInstance();

        licsdate_1.set(2014, 6, 1);
        licsdate_2.set(2016, 6, 1);



        if(licensekey.equals("Pvb/uli/Zmwilrw/HWP#89 89 7987+89 89 7987+8 8 7999+89 89 7987+89 89 7987+89 89 7987+89 89 7987+8 8 7999+89 89 7987+89 89 7987+89 89 7987+89 89 7987+89 89 7987+89 89 7987+89 89 7987+89 89 7987+89 89 7987+8 8 7999+8 8 7999+8 8 7999+8 8 7999+8 8 7999+8 8 7999+!#+++++++++++++++++++++++!ykfDm5-CqDYg4-qcF0Pc-MGbCPw-9pjGIc")) {
            return true;
        }

        // trial key valid until the first expiry date
        if (licensekey.equals("Zmwilrw/HWP/PVB#89 88 7987+89 88 7987+8 8 7999+89 88 7987+89 88 7987+89 88 7987+89 88 7987+8 8 7999+89 88 7987+89 88 7987+89 88 7987+89 88 7987+89 88 7987+89 88 7987+89 88 7987+89 88 7987+89 88 7987+8 8 7999+8 8 7999+8 8 7999+8 8 7999+8 8 7999+8 8 7999+!#+++++++++++++++++++++++!zjbBB5-5DarjO-HOuJYO-4w1fDP-uZyI6P")) {
            return rightNow.before(licsdate_1) || rightNow.equals(licsdate_1);
        }

        // trial key valid until the second expiry date
        if (licensekey.equals("Adeakcr/HWP/PVB#89 88 7987+89 88 7987+8 8 7999+89 88 7987+89 88 7977+89 88 7987+89 88 7987+8 8 7889+89 88 7987+89 88 7987+89 88 7987+89 88 7987+89 88 7987+89 88 7987+89 88 7987+89 88 7987+89 88 7987+8 8 7999+8 8 7999+8 8 7999+8 8 7999+8 8 7999+8 8 7999+!#+++++++++++++++++++++++!afaSS5-5DdrfO-HDkJSO-5f2fAP-uFyR2S")) {
            return rightNow.before(licsdate_2) || rightNow.equals(licsdate_2);
        }

        if (licensekey.equals("S6X#87 68 7946+87 68 7946+8 8 7999+87 68 7946+87 68 7946+87 68 7946+87 68 7946+8 8 7999+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+8 8 7999+8 8 7999+8 8 7999+8 8 7999+8 8 7999+8 8 7999+!#+++++++++++++++++++++++!yc7IAO-yqS6Kw-PaUNTc-9tSMwP-h7HwDw")) {
            return true;
        }
        if (licensekey.equals("Qfmrkvi#87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+8 8 7999+8 8 7999+8 8 7999+87 68 7946+87 68 7946+!#++++++++++++++++++++++!wxhBk4-XjD4kP-SZLtAc-hAmNAO-qw8II4")) {
            return true;
        }

        if (licensekey.equals("Gifhgdzev#87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+8 8 7999+8 8 7999+8 8 7999+87 68 7946+87 68 7946+87 68 7946+!#+++++++++++++++++++++++!VpAcXw-uCC1fw-X1Ohnw-uSM3B5-jBJFrc")) {
            return true;
        }

        if (licensekey.equals("Zifyz/Mvgdliph#87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+8 8 7999+8 8 7999+8 8 7999+87 68 7946+87 68 7946+87 68 7946+!#+++++++++++++++++++++++!HlSkUO-Nd5HCc-f9Uu7O-Wnd8Mw-gaM3Ac")) {
            return true;
        }
        if (licensekey.equals("Mvgnlgrlm#87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+87 68 7946+8 8 7999+8 8 7999+8 8 7999+87 68 7946+87 68 7946+87 68 7946+!#+++++++++++++++++++++++!3BqpYw-6X9nrw-Kcav05-p4cWtO-v35uSO")) {
            return true;
        }
        return false;
    }

    /** Returns the sdk version string.
     * @return The SDK version string
     */
    public static String GetSdkVersion() {
        return "3.0." + 10 + "." + 1;
    }
}
