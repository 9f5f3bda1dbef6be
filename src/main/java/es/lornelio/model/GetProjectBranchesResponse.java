/*
 * Holds a project's branch list, which starts as an empty list; the setter replaces it with the
 * given list itself, not a copy.
 */
package es.lornelio.model;

import java.util.ArrayList;
import java.util.List;

public class GetProjectBranchesResponse {

    private List<ProjectBranch> branches = new ArrayList<>();

    public List<ProjectBranch> getBranches() {
        return branches;
    }

    public void setBranches(List<ProjectBranch> branches) {
        this.branches = branches;
    }
}
