/*
 * Value type for one dependency of an update: the component, its version and whether it is
 * mandatory. equals, hashCode and toString all cover these three fields.
 */
package unnamed;

public final class UpdateDependency {

    public boolean mandatory;
    public String version;
    String component;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UpdateDependency)) return false;

        UpdateDependency that = (UpdateDependency) o;

        if (mandatory != that.mandatory) return false;
        if (component != null ? !component.equals(that.component) : that.component != null)
            return false;
        if (version != null ? !version.equals(that.version) : that.version != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, counting null as 0. With mandatory true and
        // version and component null, the result is 31 * 31 = 961.
        int result = mandatory ? 1 : 0;
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (component != null ? component.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UpdateDependencies{");
        sb.append("mandatory=").append(mandatory);
        sb.append(", version='").append(version).append('\'');
        sb.append(", component='").append(component).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
