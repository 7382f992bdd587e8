/*
 * Job that starts BranchManagerService whenever the scheduler runs it.
 */
package com.dortaren.ezypos_prod;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.BranchManagerService;

public class RestartServiceJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {

        Intent startServiceIntent = new Intent(this, BranchManagerService.class);
        startService(startServiceIntent);

        // Returning false tells the scheduler the work is already done, since starting the service
        // is the whole job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }
}
