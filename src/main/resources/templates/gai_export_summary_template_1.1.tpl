<div class="export_summary">
<div class="export_title">{{export_title}}</div>
{{content}}
</div>
