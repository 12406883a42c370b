// Stand-in for zendesk.configurations.Configuration (Zendesk SDK, not on Maven Central): the
// settings handed to a Zendesk screen.
package zendesk.configurations

interface Configuration
