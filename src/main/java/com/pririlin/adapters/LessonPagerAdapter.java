package com.pririlin.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.fragments.main.TutorProfileFragment;
import com.pririlin.fragments.tutor.StudentProfileFragment;

import java.util.ArrayList;

/**
 * One profile page per user. The page type depends on the current user's profile, not on the user
 * shown.
 */
public final class LessonPagerAdapter extends FragmentStatePagerAdapter
{
    private MyProfile prefs;
    /** List of items to display. */
    public ArrayList<User> users;

    /**
     * Constructor
     * @param fm FragmentManager
     * @param prefs Profile of the current user.
     * @param users A list of data items to display.
     */
    public LessonPagerAdapter(FragmentManager fm, MyProfile prefs, ArrayList<User> users)
    {
        super(fm);
        this.prefs = prefs;
        this.users = users;
    }

    @Override
    public Fragment getItem(int position)
    {
        User user = users.get(position);
        // Type-two profiles see TutorProfileFragment pages; all others see StudentProfileFragment.
        if (prefs.isStudent()) {
            return TutorProfileFragment.newInstance(user, false);
        }
        else {
            return StudentProfileFragment.newInstance(user, false);
        }
    }

    @Override
    public int getCount()
    {
        // Page count follows the public users list.
        return users.size();
    }
}
