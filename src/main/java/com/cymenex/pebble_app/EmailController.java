/*
 * Builds a scrollable controller with one page per recent email from the mail service. Every page
 * shares the use case's quick-action map and the "through_user_navigation" action path, and the
 * finished list is passed to the parent through setPages.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.background.CymenexService;
import com.cymenex.models.EmailData;
import com.cymenex.models.EmailUseCase;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble.MultiPageScrollController;
import com.cymenex.pebble.Page;

import java.util.ArrayList;
import java.util.List;

public class EmailController extends MultiPageScrollController {

    EmailUseCase emailUseCase;

    public EmailController(Context c, ColorScheme colorScheme, EmailUseCase emailUseCase) {
        super(colorScheme);

        this.emailUseCase = emailUseCase;


        List<EmailData> messages = CymenexService.getInstance().getMailService().getRecentEmail();

        int numEmails = messages.size();

        ArrayList<Page> pages = new ArrayList<Page>(numEmails);

        for(EmailData emailData : messages) {
            // Pages keep the order in which the mail service returned the messages.
            pages.add(new EmailPage(c, emailUseCase.getQuickActionMap(), emailData, actionPath));
        }



        setPages(c,pages);
    }

    private static final String actionPath = "through_user_navigation";

}
