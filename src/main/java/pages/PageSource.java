package pages;

/**
 * One page of a tabbed pager: the fragment class that fills it and the string resource of its tab
 * title.
 */
public interface PageSource {

    Class getFragmentClass();

    int getTitleResId();
}
