package pl.pw.btool.config.product;

/**
 * Names the edition this build of the app is.
 */
public class Customizations {

    private static final ProductFeatures FEATURES = new MmhpProductFeatures();

    public static ProductFeatures getFeatures() {
        return FEATURES;
    }
}
