package com.drarotix.android.oesis;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.drarotix.local.exceptions.InternalErrorException;
import com.drarotix.local.exceptions.NotImplementedException;
import com.drarotix.local.exceptions.NotSupportedException;

/**
 * CommonProduct class implements {@link Application} interface. CommonProduct
 * provides all the methods that are defined in {@link Application}, however
 * some of the methods would throw {@link NotImplementedException},
 * {@link InternalErrorException} exceptions or {@link NotSupportedException}
 * exception.
 *
 */

public class CommonProduct implements Application {
    protected Context m_ctx;
    protected PackageInfo m_packageInfo;
    protected String ProductVendor;
    protected String Product_IsRunning;
    protected String Product_Authentic;
    protected String ProductCategories;
    protected String Product_Launch;
    protected String ProductDescription;

    /**
     * Creates a CommonProduct with a context.
     *
     * @param c context
     */
    public CommonProduct(Context c) {
        this.m_ctx = c;
    }

    public String getProductDescription() throws InternalErrorException {
        throw new InternalErrorException();
    }

    public String getProductVersion() throws InternalErrorException {
        throw new InternalErrorException();
    }

    public String getProductVendor() throws InternalErrorException {
        throw new InternalErrorException();
    }

    public boolean IsRunning() throws InternalErrorException,
            NotImplementedException, NotSupportedException {
        throw new InternalErrorException();
    }

    public String getPackageName() throws NotImplementedException {
        throw new NotImplementedException();
    }

    public String getCategoryList() throws NotImplementedException {
        throw new NotImplementedException();
    }

    public boolean launchApplication() throws NotImplementedException,
            NotSupportedException {
        throw new NotImplementedException();
    }

    public boolean IsProductAuthentic() throws NotImplementedException,
            NotSupportedException, InternalErrorException {
        throw new NotImplementedException();
    }
}
