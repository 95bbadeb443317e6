Scenario: the heading matches
Given the page <h1>Aspire</h1>
Then the heading is Aspire

Scenario: the heading is wrong
Given the page <h1>Aspire</h1>
Then the heading is Reports

Scenario: a step nobody wrote
Given the page <h1>Aspire</h1>
Then the page has a footer
