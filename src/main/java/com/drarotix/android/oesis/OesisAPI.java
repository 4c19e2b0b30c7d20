/*
 * Wraps one installed Android package as a product. Its version and package name come from a
 * PackageInfo, and its vendor, description, categories and three mode codes come from constructor
 * strings. For IsRunning and IsProductAuthentic, "X" throws NotImplementedException, "O" throws
 * NotSupportedException, and any other value runs a system check; launchApplication launches only
 * on "V".
 */
package com.drarotix.android.oesis;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;

import com.drarotix.local.exceptions.InternalErrorException;
import com.drarotix.local.exceptions.NotImplementedException;
import com.drarotix.local.exceptions.NotSupportedException;

import java.util.Iterator;
import java.util.List;

public class OesisAPI extends CommonProduct {

	/**
	 * Sets only the package info; the vendor, description, category and code strings are not
	 * assigned here.
	 */
	public OesisAPI(Context ctx, PackageInfo pkgInfo)
	{
        super(ctx);
		m_packageInfo = pkgInfo;
	}
	
	public OesisAPI(Context ctx, PackageInfo pkgInfo, String product_vendor,
            String product_description,
            String product_categories,
            String product_authentic,
            String product_IsRunning,
            String product_launch )
    {
        super(ctx);
        m_packageInfo = pkgInfo;
        this.ProductVendor = product_vendor;
        this.ProductDescription = product_description;
        this.ProductCategories = product_categories;
        this.Product_Authentic = product_authentic;
        this.Product_IsRunning = product_IsRunning;
        this.Product_Launch = product_launch;


    }
	@Override
	public String getProductVendor() throws InternalErrorException {
		
		return ProductVendor;
	}

	@Override
	public String getProductDescription() throws InternalErrorException {
		return ProductDescription;
	}

	@Override
	public String getProductVersion() throws InternalErrorException {

        return m_packageInfo.versionName;
	}

	@Override
	public String getPackageName() throws NotImplementedException {
		return m_packageInfo.packageName;
    }

	@Override
	public String getCategoryList() throws NotImplementedException {
		return ProductCategories;
	}

	@Override
	public boolean IsRunning() throws InternalErrorException,
			NotImplementedException, NotSupportedException {
		
		if(Product_IsRunning.equals("X")){
			throw new NotImplementedException();
			
		}else if(Product_IsRunning.equals("O")){
			throw new NotSupportedException();
			
		}else{
			boolean running = false;
			{
				ActivityManager am = (ActivityManager)m_ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE); 
		        // Scans every running process and sets the flag when a process name equals the
		        // package name; the loop keeps going after the first match.
		        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses(); 
		        
		        Iterator<RunningAppProcessInfo> iterator = list.iterator(); 
		        
		        while(iterator.hasNext()){ 
		        	RunningAppProcessInfo appProcessInfo = iterator.next(); 
		        	
		            if (appProcessInfo.processName.equals(m_packageInfo.packageName)) { 
		            	running = true; 
		            } 
		        }
			}
			return running;
		}
	}

	@Override
	public boolean launchApplication() throws NotImplementedException,
			NotSupportedException {
		// Only "V" launches: the package manager supplies the launch intent for this package, and
		// it is started from m_ctx.
		if(Product_Launch.equals("V")){
		    Intent intent = m_ctx.getPackageManager().getLaunchIntentForPackage(m_packageInfo.packageName);
		    m_ctx.startActivity(intent);
		    return true;
		}  else if(Product_Launch.equals("X")){
			throw new NotImplementedException();
			
		}else if(Product_Launch.equals("O")){
			throw new NotSupportedException();
			
		}
		
		// Any code other than "V", "X" or "O" returns false without launching.
		return false;
	}

	@Override
	public boolean IsProductAuthentic() throws NotImplementedException,
			NotSupportedException, InternalErrorException {

		// For authenticity the code string is both the mode and the expected value: once the "X"
		// and "O" checks are passed, it is compared with the hash of the signature written as
		// decimal text.
		if (Product_Authentic.equals("X")){
			throw new NotImplementedException();
			
		}else if(Product_Authentic.equals("O")){
			throw new NotSupportedException();
			
		}
		
		PackageManager pManager = m_ctx.getPackageManager();
		try {
			Signature[] signatures = pManager.getPackageInfo(m_packageInfo.packageName, PackageManager.GET_SIGNATURES).signatures;
			if (signatures != null && signatures.length > 0) {
				/* The hash of the package's first signature is compared
				 * with the expected value.
				 */
				Integer hashCode = signatures[0].hashCode();
				// Example: if the first signature's hashCode is -12345, the code must be "-12345"
				// to return true; ignoring case changes nothing for digits.
				return Product_Authentic.equalsIgnoreCase(hashCode.toString());
            }

        }catch (NameNotFoundException e){
        	// A package that the package manager cannot find is reported as an internal error, not
        	// as not authentic.
        	throw new InternalErrorException();
        	
        }
		// A null or empty signature array gives false.
		return false;
	}		

}
