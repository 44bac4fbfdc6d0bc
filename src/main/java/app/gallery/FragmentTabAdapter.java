/*
 * Backs a tabbed pager with fragments and their titles, added in pairs through addFragment, so
 * index i gives both a page and its tab title.
 */
package app.gallery;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends FragmentPagerAdapter
{

  private final List fragments = new ArrayList();
  private final List titles = new ArrayList();

  public FragmentTabAdapter(FragmentManager fm_)
  {
    super(fm_);
  }

  @Override
  public int getCount()
  {
    return fragments.size();
  }

  @Override
  public CharSequence getPageTitle(int i)
  {
    return (CharSequence)titles.get(i);
  }

  @Override
  public Fragment getItem(int i)
  {
    return (Fragment)fragments.get(i);
  }

  public void addFragment(Fragment fragment, String s)
  {
    // Both lists grow together; adding to them out of step would pair titles with the wrong pages.
    fragments.add(fragment);
    titles.add(s);
  }
}
