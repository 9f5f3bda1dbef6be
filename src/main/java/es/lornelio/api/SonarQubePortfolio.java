/*
 * Portfolio entry extending the project type with a list of member projects, stored and returned
 * by reference without copying.
 */
package es.lornelio.api;

import java.util.List;

public class SonarQubePortfolio extends SonarQubeProject {

  private List<SonarQubeProject> sonarQubeProjectList;

  public List<SonarQubeProject> getSonarQubeProjectList() {
    return sonarQubeProjectList;
  }

  public void setSonarQubeProjectList(List<SonarQubeProject> sonarQubeProjectList) {
    this.sonarQubeProjectList = sonarQubeProjectList;
  }
}
